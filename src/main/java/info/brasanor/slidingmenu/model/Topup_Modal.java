/*
 * Holds one row of a report from the server as plain public strings. The constructor only copies
 * its eight arguments into the fields, in the same order, with no parsing or checks, so any field
 * can be null.
 */
package info.brasanor.slidingmenu.model;

/**
 * One line of a pins or top-up report from the server.
 */
public class Topup_Modal {

    public String mobile;
    public String amount;
    public String status;
    public String creted;
    public String reportTpye;
    public String reprint_option;
    public String record_id;
    public String otp_mobile;

    /**
     * Every parameter is a String, so swapping two of them, for example creted and reportTpye,
     * still compiles but fills the row with the wrong values.
     */
    public Topup_Modal(String mobile, String amount, String status, String creted, String reportTpye,
                       String reprint_option, String record_id, String otp_mobile) {
        this.mobile = mobile;
        this.amount = amount;
        this.status = status;
        this.creted = creted;
        this.reportTpye = reportTpye;
        this.reprint_option = reprint_option;
        this.record_id = record_id;
        this.otp_mobile = otp_mobile;
    }
}
