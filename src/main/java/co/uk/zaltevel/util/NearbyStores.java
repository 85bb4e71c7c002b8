/*
 * Plain data holder for one store's position, name, address and phone.
 */
package co.uk.zaltevel.util;

public class NearbyStores {
	public  double latitude;
	public  double longitude;
	public String store_coords;
	public String store_name;
	public String store_address;
	public String store_phone;
	
}
