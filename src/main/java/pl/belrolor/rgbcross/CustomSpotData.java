/*
 * Holds the settings for one numbered spot and packs its text, speed, border and two colours into
 * a fixed 400-entry int array; spotNumber and name are not written into it.
 */
package pl.belrolor.rgbcross;

import java.io.UnsupportedEncodingException;

class CustomSpotData {
	public int 										spotNumber;
	public String									name;
	public String 									text;
	public int 										speed;
	public int 										border;
	public int										colorText;
	public int 										colorBackground;
	
	public CustomSpotData(){
		this.spotNumber=-1;
		this.name="";
		this.text="";
		this.speed=0;
		this.border=0;
		this.colorText=15;
		this.colorBackground=0;
	}
	public CustomSpotData(int spotNumber){
		this.spotNumber=spotNumber;
		this.name="";
		this.text="";
		this.speed=0;
		this.border=0;
		this.colorText=15;
		this.colorBackground=0;
	}
	public int[] generateArray(){
		int[] array=new int[400];
		byte[] bytes=new byte[1];
		try {
			bytes="CRSS".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for(int i=0; i<bytes.length; i++){//Signature
			array[i]=bytes[i];
		}
		array[4]=1;
		array[5]=0;
		
		try {
			bytes=this.text.getBytes("UTF-16LE");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The text starts at index 6; text over 160 UTF-16 units spills into 326 onward, which the
		// lines below overwrite, and more than 394 bytes throws ArrayIndexOutOfBoundsException.
		for(int i=0;i<bytes.length;i++){
			array[i+6]=bytes[i];
		}
		// Each value is cut to a signed byte, so a speed of 200 is stored as -56.
		array[326]=(byte) this.speed;
		array[327]=(byte) this.border;
		array[328]=(byte) this.colorText;
		array[329]=(byte) this.colorBackground;
		return array;
	}
	public static final int version=100;
}
