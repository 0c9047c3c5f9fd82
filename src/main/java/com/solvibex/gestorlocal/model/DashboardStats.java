/*
 * Plain holder for five client counts and a revenue sum.
 */
package com.solvibex.gestorlocal.model;

public class DashboardStats {
    public int total;
    public int today;
    public int upcoming;
    public int overdue;
    public int appToday;
    public double revenue;
}
