/*
 * Holds two public double arrays, x and y, and has no behaviour.
 */
package cn.welnetra.sudasignin.fftpack;

public class Complex1D {

    public double x[];
    public double y[];

}
