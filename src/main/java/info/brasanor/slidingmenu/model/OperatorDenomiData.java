package info.brasanor.slidingmenu.model;

/**
 * One denomination of an operator, with the quantity and amount the user has put in the cart.
 */
public class OperatorDenomiData {

    public String OpName;
    public String Price;
    public String Imageurl;
    public String max_order_qty;
    public int CartQuantity = 0;
    public float CartAmount = 0;

    public OperatorDenomiData(String OpName, String Price, String Imageurl, String max_order_qty) {
        this.OpName = OpName;
        this.Price = Price;
        this.Imageurl = Imageurl;
        this.max_order_qty = max_order_qty;
    }
}
