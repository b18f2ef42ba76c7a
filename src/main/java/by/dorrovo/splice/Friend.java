/*
 * A plain holder of one friend's values in private fields, named after most columns of the friends
 * table in DBHelper.
 */
package by.dorrovo.splice;

class Friend {
	private int id;
	private int userid;
	private String email;
	private String fbid;
	private double lat;
	private double lon;
	private float acc;
	private String text;
	private String name;
	private boolean visible;
	private long updated;
	private int distance;
	private byte[] photo;
	private int aux;
	private long contactid;
	private boolean alert;
	private long dateadded;
}
