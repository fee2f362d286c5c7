/*
 * Pairs a computed water value with a note; a note of "-" means none.
 */
package objects;

public class ResultWater {
	
	public double water;
	public String note;
	
	public ResultWater(double water) {
		this.water = water;
		this.note = "-";
	}

	public ResultWater(double water, String note) {
		this.water = water;
		this.note = note;
	}
	
}
