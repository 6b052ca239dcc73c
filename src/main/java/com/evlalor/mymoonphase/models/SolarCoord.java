/*
 * Plain holder for three doubles, ra, dec and dist, each with a getter and setter and defaulting
 * to 0.
 */
package com.evlalor.mymoonphase.models;

public class SolarCoord {

    private double ra;
    public double getRa() { return ra; }
    public void setRa(double ra) { this.ra = ra; }

    private double dec;
    public double getDec() { return dec; }
    public void setDec(double dec) { this.dec = dec; }

    private double dist;
    public double getDist() { return dist; }
    public void setDist(double dist) { this.dist = dist; }

}
