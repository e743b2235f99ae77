/*
 * Plain holder for one band's id, name, hex and type values.
 */
package pl.eldazo.huactrlpro;

public class Band {
    public int id;
    public String name;
    public String hex;
    public String type;
}
