/*
 * A parish, which holds no further levels below a municipality; toString gives only its name.
 */
package pt.beware.buscore.domain;

public class Freguesia {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
