/*
 * Holds one binding constant, _all, fixed at zero.
 */
package velranix.iwt.com.myapplication;

public class BR {
  public static final int _all = 0;
}
