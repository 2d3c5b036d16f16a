package info.brasanor.slidingmenu.model;

/**
 * One sale that can be printed again: how many pins, its sale reference and when it was sold.
 */
public class Rrprint_item_Modal {

    public String pin_count;
    public String sale_ref_number;
    public String used_date;

    public Rrprint_item_Modal(String pin_count, String sale_ref_number, String used_date) {
        this.pin_count = pin_count;
        this.sale_ref_number = sale_ref_number;
        this.used_date = used_date;
    }
}
