package com.ibm.cloudoe.api;

/**
 * A template's rating: the average score and how many ratings it comes from.
 */
public class CloudOERating {

    private double rating;
    private int count;

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return rating + " (" + count + ")";
    }
}
