/*
 * A municipality with its parishes; toString gives only the name, so anything that prints it shows
 * just that name.
 */
package pt.beware.buscore.domain;

import java.util.List;

public class Concelho {

    private int id;
    private String name;
    private List<Freguesia> freguesias;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Freguesia> getFreguesias() {
        return freguesias;
    }

    @Override
    public String toString() {
        return name;
    }
}
