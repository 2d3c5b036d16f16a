/*
 * A plain holder of four public strings, set in the constructor and then read or changed directly.
 * There are no getters and no checks, so any field may hold null.
 */
package info.brasanor.slidingmenu.model;

/**
 * One bank of the fund request's bank list.
 */
public class Bank_name_item_Modal {

    public String bank_id;
    public String logo_url;
    public String bank_name;
    public String bank_details;

    public Bank_name_item_Modal(String bank_id, String logo_url, String bank_name, String bank_details) {
        this.bank_id = bank_id;
        this.logo_url = logo_url;
        this.bank_name = bank_name;
        this.bank_details = bank_details;
    }
}
