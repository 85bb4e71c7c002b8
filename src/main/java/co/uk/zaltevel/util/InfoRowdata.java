/*
 * Plain row holder; each new row starts with isclicked false.
 */
package co.uk.zaltevel.util;

public class InfoRowdata {
    public String name;
    public boolean isclicked;
    public int index;
    public String subscriptionArn;

    public InfoRowdata(){isclicked=false;}

}
