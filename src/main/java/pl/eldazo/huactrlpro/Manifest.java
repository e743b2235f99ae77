/*
 * Holds the app's custom maps receive permission name as a constant.
 */
package pl.eldazo.huactrlpro;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "pl.eldazo.huactrlpro.permission.MAPS_RECEIVE";
    }
}
