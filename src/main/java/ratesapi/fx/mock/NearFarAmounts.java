/*
 * Immutable holder for a near amount and a far amount, both fixed at construction.
 */
package ratesapi.fx.mock;

class NearFarAmounts {

    private final double near;
    private final double far;

    NearFarAmounts(double near, double far) {
        this.near = near;
        this.far = far;
    }

    public double getFar() {
        return far;
    }

    public double getNear() {
        return near;
    }

}
