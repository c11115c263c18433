/*
 * Holds the identity of a connected device, parsed from raw reply bytes. SetProtocolVer must run
 * first, because FillDevice and GetHardwareString choose the byte layout from the stored protocol
 * version, 1 or 2; other versions change nothing and give an empty hardware string.
 */
package pl.belrolor.rgbcross;

public class Device {
	String productID = "";
	byte[] firmware = new byte[2];
	byte[] hardware = new byte[4];
	byte[] special = new byte[13];
	byte control_sum;
	byte protocol;
	
	public String GetFirmwareString() {
		String str = new String();
		
		// Pads the minor part to two digits, so firmware {1, 5} reads "1.05".
		if(this.firmware[1] < 10) {
			str = Integer.toString(this.firmware[0]) + "." + "0" + Integer.toString(this.firmware[1]);
		} else {
			str = Integer.toString(this.firmware[0]) + "." + Integer.toString(this.firmware[1]);
		}
		
		return str;
	}
	
	public String GetHardwareString() {
		String str = new String();
		
		switch(this.protocol) {
			case 1:
				str = Integer.toString(this.hardware[0]) + "." + Integer.toString(this.hardware[1]);
				break;
			case 2:
				for(int i=0; i<this.hardware.length; i++) {
					// In protocol 2 the four hardware bytes are character codes, not numbers.
					str = str + (char)hardware[i];
				}
				break;
		}
		
		return str;
	}
	
	public int GetFirmwareInt() {
		int tmp = 0;
		
		if(this.firmware != null && this.firmware.length > 1) {
			// Major times 100 plus minor, so {1, 5} gives 105.
			tmp = this.firmware[0] * 100 + this.firmware[1];
		}
		
		return tmp;
	}
	
	public void SetProtocolVer(byte[] data) {
		// The protocol only changes on a reply that starts with "Ok"; its third byte is the
		// version.
		if(data[0] == 'O' && data[1] == 'k') {
			this.protocol = data[2];
		}
	}
	
	public void FillDevice(byte[] data){
		switch(this.protocol) {
			case 1:
				byte[] tmpShort = new byte[4];
				
				for(int i=0; i<4; i++) {
					tmpShort[i] = data[i];
				}
				
				productID = new String();
				
				for(int i=0; i<tmpShort.length; i++) {
					// Zero bytes are skipped, so a short ID padded with zeros has no trailing
					// characters.
					if(tmpShort[i] != 0) {
						productID += (char)tmpShort[i];
					}
				}
				
				firmware[0] = data[4];
				firmware[1] = data[5];
				hardware[0] = data[6];
				hardware[1] = data[7];
				hardware[2] = 0;
				hardware[3] = 0;
				// Protocol 1 layout: ID 0-3, firmware 4-5, hardware 6-7, special 8-19, checksum
				// 20.
				for(int i=0; i<12; i++) {
					special[i] = data[8+i];
				}
				control_sum = data[20];
				break;
			case 2:
				byte[] tmpLong = new byte[4];
				
				for(int i=0; i<4; i++) {
					tmpLong[i] = data[i];
				}
				
				productID = new String();
				
				for(int i=0; i<tmpLong.length; i++) {
					if(tmpLong[i] != 0) {
						productID += (char)tmpLong[i];
					}
				}
				
				firmware[0] = data[4];
				firmware[1] = data[5];
				hardware[0] = data[6];
				hardware[1] = data[7];
				hardware[2] = data[8];
				hardware[3] = data[9];
				// Protocol 2 adds two hardware bytes, which shifts special to 10-21 and the
				// checksum to 22.
				for(int i=0; i<12; i++) {
					special[i] = data[10+i];
				}
				control_sum = data[22];
				break;
		}
	}
}
