/*
 * A district holding its municipalities; toString gives only the name, so printing one shows just
 * that name.
 */
package pt.beware.buscore.domain;

import java.util.List;

public class Distrito {

    private int id;
    private String name;
    private List<Concelho> concelhos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Concelho> getConcelhos() {
        return concelhos;
    }

    @Override
    public String toString() {
        return name;
    }
}
