/*
 * Mutable client record that moves between DatabaseManager and the list, detail and form screens.
 * Its text fields start empty rather than null, and its amounts are doubles.
 */
package com.solvibex.gestorlocal.model;

public class Client {
    public long id;
    public String name = "";
    public String application = "";
    public String key = "";
    public String mac = "";
    public String username = "";
    public String password = "";
    public String phone = "";
    public String plan = "";
    public String dueDate = ""; // yyyy-MM-dd
    public String appDueDate = ""; // yyyy-MM-dd
    public String url = "";
    public String operator = "";
    public String notes = "";
    public double value;
    public double totalPaid;
}
