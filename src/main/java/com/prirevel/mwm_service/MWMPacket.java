/*
 * Builds, parses and encrypts framed command packets laid out as [1, length, commandClass,
 * command, payload..., checksum], where length is the payload size plus 3 and the checksum is 0xFF
 * XORed with every value from the length through the last payload value. Constructors either
 * assemble a packet from parts, parse and validate a received frame, or decrypt one AES block into
 * command class, command and a 14-value payload. getpacketint picks the plain frame or, when
 * useEncryption is set, an AES/CBC frame that needs CurrentEncryptionkey to be set first. The
 * payload, length and XOR fields are shared state, and calcXOR must run after any of them change
 * for the frame to validate.
 */
package com.prirevel.mwm_service;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MWMPacket{
	private static final String TAG = MWMPacket.class.getSimpleName();
	private int packetLength;
	private int commandClass;
	private int command;
	private int[] payLoad;
	private int XOR;
	private int[] TSMB;
	private int[] PLCIR;
	private int[] PLEK;
	private int[] packetType;
	private int[] checkSum;
	private int[] securepayLoad;
	private boolean useEncryption = false;
	private boolean useOfflineEncryption = false;
	private int[] CurrentEncryptionkey;
	private int payLoadlen;
	// Constructors
	public MWMPacket(){
	}

	public MWMPacket(int newcommandClass, int newcommand){
		// The length counts the length, class and command values themselves, so an empty payload
		// gives 3.
		this.packetLength = 3;
		this.commandClass = newcommandClass;
		this.command = newcommand;
		this.payLoad = new int[0];
		this.XOR = this.calcXOR();
	}

	public MWMPacket(int newcommandClass, int newcommand, int newpaylaod) {
		this.packetLength = 4;
		this.commandClass = newcommandClass;
		this.command = newcommand;
		this.payLoad = new int[]{newpaylaod};
		this.XOR = this.calcXOR();
	}

	public MWMPacket(int newcommandClass, int newcommand, int[] newpaylaod) {
		this.packetLength = newpaylaod.length + 3;
		this.commandClass = newcommandClass;
		this.command = newcommand;
		this.payLoad = Arrays.copyOfRange(newpaylaod, 0, newpaylaod.length);
		this.XOR = this.calcXOR();
	}
	
	public MWMPacket(String packettype, String base64plcir, long TSMB) {
		
		if(packettype.equalsIgnoreCase("PLCIR")){
			this.commandClass = 0x0A;
			this.command = 0x01;
			// 53 = one leading value of 1, 48 PLCIR values and 4 TSMB values; with the 3 header
			// values this gives the 56 set below.
			this.payLoad = new int[53];
			this.payLoad[0] = 1;
			this.TSMB = MWMHandler.Util.longTo4Bytes(TSMB);
			
			this.PLCIR = MWMHandler.Util.byteArrayTointArray(Base64.decode(base64plcir, Base64.DEFAULT));
			
			// Only the first 48 decoded values are copied, so the decoded data must hold at least
			// 48.
			MWMHandler.Util.memcpy(this.payLoad,1, this.PLCIR,0, 48);
			MWMHandler.Util.memcpy(this.payLoad,49, this.TSMB,0, 4);
			this.packetLength = 56;
			// calcXOR stores the checksum in this.XOR itself, so the return value need not be
			// assigned here.
			this.calcXOR();
		}
	}
	
	public MWMPacket(String packettype, int[] PLCIRNew, int[] TSMB) {
		
		// Any other packet type leaves every field at its default, with a null payload.
		if(packettype.equalsIgnoreCase("PLCIR")){
				this.commandClass = 0x0A;
				this.command = 0x01;
				this.payLoad = new int[53];
				this.payLoad[0] = 1;
				this.TSMB = TSMB;
				
				this.PLCIR = PLCIRNew;
				
				MWMHandler.Util.memcpy(this.payLoad,1, this.PLCIR,0, 48);
				MWMHandler.Util.memcpy(this.payLoad,49, this.TSMB,0, 4);
				this.packetLength = 56;
				this.calcXOR();
			}
		}
	
	public MWMPacket(int[] inputdataint){
		// Fields are filled only for a frame that validates; otherwise they stay at their defaults
		// and the payload stays null.
		if(MWMPacket.checkpacketstructure(inputdataint)==1){
			this.packetLength = inputdataint[1];
			this.commandClass = inputdataint[2];
			this.command = inputdataint[3];
			this.XOR = inputdataint[packetLength+1];
			// Payload covers indexes 4 to packetLength inclusive, so it holds packetLength - 3
			// values and stops before the checksum.
			this.payLoad = Arrays.copyOfRange(inputdataint, 4, packetLength+1);
		}
	}
	public MWMPacket(int[] payloadToDecrypt, int[] encryptionkey) {
	    
		// The zero-filled IV matches the one used when encrypting, so both ends must use the same
		// IV.
		byte[] IV = new byte[16]; Arrays.fill(IV, (byte)0);
	    
	    byte[] cihpiertextToDecrypt = Arrays.copyOf(MWMHandler.Util.intArrayToByteArray(payloadToDecrypt), payloadToDecrypt.length);
	    // The key is cut or zero-padded to 16 bytes, so decryption always uses AES-128.
	    byte[] keytoencryption = Arrays.copyOf(MWMHandler.Util.intArrayToByteArray(encryptionkey), 16);
	    
	    byte[] resuldecrypt = null;
	    
	    try {
            // With NoPadding the ciphertext length must be a multiple of 16, and at least 16 bytes
            // are needed for the class, command and 14 payload values read below.
            resuldecrypt = decrypt(cihpiertextToDecrypt, keytoencryption, IV);
            MLog.d("Packet86decrypt:","cihpiertextToDecrypt.length: " + cihpiertextToDecrypt.length + ", resuldecrypt.length: " + resuldecrypt.length);
        } catch (Exception e) {
            MLog.e(TAG, e.toString());
        }
	     
	    int[] temp = MWMHandler.Util.byteArrayTointArray(resuldecrypt);

		this.commandClass = temp[0];
		this.command = temp[1];
		// A single 16-byte block holds class and command, leaving exactly 14 payload values.
		this.payLoadlen = 14;
		this.packetLength = payLoadlen+3;
		this.payLoad = new int[payLoadlen];
		MWMHandler.Util.memcpy(payLoad,0, temp,2,payLoadlen);
		this.XOR = this.calcXOR();
	}
	
	/**
	 * Returns the MAC as lowercase hex, two characters per byte, or null when the key is rejected
	 * or the algorithm is unknown.
	 */
	public static String hmacDigest(byte[] msg, byte[] keyString, String algo) {
		String digest = null;
		try {
			SecretKeySpec key = new SecretKeySpec((keyString), algo);
			Mac mac = Mac.getInstance(algo);
			mac.init(key);

			byte[] bytes = mac.doFinal(msg);

			StringBuffer hash = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xFF turns negative bytes into 0..255, and a single digit is padded
				// with '0' so each byte always gives two characters.
				String hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() == 1) {
					hash.append('0');
				}
				hash.append(hex);
			}
			digest = hash.toString();
		} catch (InvalidKeyException e) {
			MLog.e(TAG, e.toString());
		} catch (NoSuchAlgorithmException e) {
			MLog.e(TAG, e.toString());
		}
		return digest;
	}

	private byte[] encrypt(byte[] plainText, byte[] encryptionKey, byte[] IV) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        return cipher.doFinal(plainText);
	 }
	
	private byte[] decrypt(byte[] cipherText, byte[] encryptionKey, byte[] IV) throws Exception{
		Cipher cipher= Cipher.getInstance("AES/CBC/NoPadding");
	     SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
	     cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
	     return cipher.doFinal(cipherText);
		
	}
	
	/**
	 * Reads the string in pairs of hex digits, so "0A1F" gives {0x0A, 0x1F}; an odd length throws
	 * when the last pair is read.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Returns -1 when the array size is not the length value plus 2, 0 when the start value is not
	 * 1 or the checksum fails, and 1 for a valid frame; data must hold at least two values, since
	 * data[1] is read first.
	 */
	private static int checkpacketstructure(int[] data){
		int returnval = 0;
		int XORval = 0xFF;
		int inpacketlength = data[1];
		if((data.length) != inpacketlength+2){
			returnval = -1;
		} else {
			// XORing 0xFF with the length through the stored checksum gives 0 only when the
			// checksum matches; for length 3, class 1, command 2 and checksum 0xFF this is
			// 0xFF^3^1^2^0xFF = 0.
			for(int ii=1; ii<=(inpacketlength+1);ii++){
				XORval = XORval ^ data[ii];
			}
			if(data[0] == 1 && XORval==0){
				returnval = 1;
			} else {
				MLog.d("KN","Checksum error");
			}
		}
		return returnval;
	}
	
	/**
	 * For length 3, class 1, command 2 and no payload: 0xFF^3 = 0xFC, ^1 = 0xFD, ^2 = 0xFF.
	 */
	public int calcXOR(){
		int returnval = 0xFF;
		returnval = returnval ^ this.packetLength;
		returnval = returnval ^ this.commandClass;
		returnval = returnval ^ this.command;
		
		// Only packetLength - 3 payload values are XORed, so packetLength must match the payload
		// size or the loop reads past its end.
		for(int ii=0; ii<(packetLength-3); ii++){
			returnval = returnval ^ this.payLoad[ii];
		}
		this.XOR = returnval;
		return returnval;
	}
	
	public int[] getpacketint(){
		
		if (useEncryption){ 			
			return getEncryptedPacketIntArray();
		} else
			return getPacketIntArray();
		
	}
	
	public int[] getPacketIntArray(){
		int[] returnval = new int[packetLength+2];
		
		returnval[0] = 1;
		returnval[1] = this.packetLength; 
		returnval[2] = this.commandClass;
		returnval[3] = this.command;
		
		for(int ii=0; ii<(packetLength-3); ii++){
			returnval[ii+4] = this.payLoad[ii];
		}
		
		// The checksum sits right after the last payload value, at index packetLength + 1 of an
		// array of packetLength + 2.
		returnval[packetLength+1] = this.XOR; 
		
		return returnval;
	}
	
	public int[] getEncryptedPacketIntArray(){
		// Build simple array to start
		
        MLog.d("bob","class: " + this.commandClass + ", command: " + this.command);
        
        // buildSimpleArrayFirst -> encrypt -> XOR -> regen array (byteArrayTointArray)
        
        MLog.d("comeon","pyload.len: " + this.payLoad.length + ", len/16: " + (float)this.payLoad.length/16 + ", ceil: " + Math.ceil((float)this.payLoad.length/16));
    
        // room for command class, command and payload, rounded up to whole AES blocks
        int arrayLength = Math.max(16 * (int)(Math.ceil((float)(this.payLoad.length + 2)/16)), 16);
        MLog.d("MWMPacket254","cipherBlockChaining len: "+ arrayLength);

        int[] ArrayToEncrypt = new int[arrayLength];
		
        // Unused slots stay 0, giving the zero padding that NoPadding needs to get whole blocks.
        Arrays.fill(ArrayToEncrypt, 0);
		
		ArrayToEncrypt[0] = this.commandClass;
		ArrayToEncrypt[1] = this.command;
		
		for(int ii=0; ii<(payLoad.length); ii++){
			ArrayToEncrypt[ii+2] = this.payLoad[ii];
		}
		
		byte[] plaintexttoencrypt = Arrays.copyOf(MWMHandler.Util.intArrayToByteArray(ArrayToEncrypt), arrayLength); 
		MLog.d("","plantxt2encrypt.len: " + plaintexttoencrypt.length + ", " +  MWMHandler.Util.ByteArrayToHexString(plaintexttoencrypt));
		
		byte[] IV = new byte[16]; Arrays.fill(IV, (byte)0);
	    byte[] resulencrypt = null;
		
		int[] keytoencryption = this.CurrentEncryptionkey;
        MLog.d("","keyToEncryption.len: " + keytoencryption.length);
	    
		try {
            resulencrypt = encrypt(plaintexttoencrypt, MWMHandler.Util.intArrayToByteArray(keytoencryption), IV);
            MLog.d("encrypt","resulencrypt.length: " + resulencrypt.length + ", " + MWMHandler.Util.ByteArrayToHexString(resulencrypt));
        } catch (Exception e) {
            MLog.e(TAG, e.toString());
        }

		// The outer frame adds the start value, length, class 0x0A, command 0x01, a 0 and the
		// checksum around the ciphertext; for 16 bytes of ciphertext this gives 22 values with
		// length 20.
		int[] returnval = new int[arrayLength+6];
		int packetLength = arrayLength+4;
		int ii;
		returnval[0] = 1;
		returnval[1] = packetLength; 
		returnval[2] = 0x0A;
		returnval[3] = 0x01;
		returnval[4] = 0;
		
		MWMHandler.Util.memcpy(returnval, 5, MWMHandler.Util.byteArrayTointArray(resulencrypt), 0, arrayLength);
		
		int xorCheckSum = 0xFF;
		// This covers indexes 1 to packetLength, the same range that checkpacketstructure
		// verifies.
		for(ii=0; ii<(packetLength); ii++){
			xorCheckSum = xorCheckSum ^ returnval[ii+1];
		}		
		returnval[packetLength+1] = xorCheckSum; 

        MLog.d("", " totLen: "+returnval.length+", arr[]: "+ MWMHandler.Util.ByteArrayToHexString(MWMHandler.Util.intArrayToByteArray(returnval)));
        
		return returnval;
	}
	
	public int[] getencryptedpacketint(){
		return this.PLEK;
	}
	
	/**
	 * Replaces the payload with the 20-byte SHA-1 digest of the current payload, then recomputes
	 * the checksum from the current packetLength.
	 */
	public void sha1payload(){
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Only payLoad.length bytes are hashed, one byte per payload value.
			md.update(MWMHandler.Util.intArrayToByteArray(payLoad), 0, payLoad.length);
			byte[] sha1hash = md.digest();
			this.payLoad = MWMHandler.Util.byteArrayTointArray(sha1hash);
			this.XOR = this.calcXOR();
			
		} catch (NoSuchAlgorithmException e) {
			MLog.e(TAG, e.toString());
		}
	}
	
	public int[] getPacketType() {
		return packetType;
	}
	/**
	 * @param packetType
	 *            the packetType to set
	 */
	public void setPacketType(int packetType) {
		this.packetType = new int[]{packetType};
	}

	/**
	 * @param packetType
	 *            the packetType to set
	 */
	public void setPacketType(String packetType) {
		this.packetType = MWMHandler.Util.HexStringToIntArray(packetType);
	}


	public int[] getTSMB() {
		return TSMB;
	}


	/**
	 * @param TSMB
	 *            the TSMB to set
	 */
	public void setTSMB(int[] TSMB) {
		this.TSMB = TSMB;
	}
	
	/**
	 * @param TSMB
	 *            the TSMB to set
	 */
	public void setTSMB(String TSMB) {
		this.TSMB = MWMHandler.Util.HexStringToIntArray(TSMB);
	}

	public int[] getCheckSum() {
		return checkSum;
	}


	public void setCheckSum(int[] checkSum) {
		this.checkSum = checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = MWMHandler.Util.HexStringToIntArray(checkSum);
	}



	public int[] getPLCIRIntArray() {
		return PLCIR;
	}

	public void setPLCIR(int[] PLCIR) {
		this.PLCIR = PLCIR;
	}
	
	public void setPLCIR(String PLCIR) {
		this.PLCIR = MWMHandler.Util.HexStringToIntArray(PLCIR);
	}



	public int[] getSecurepayLoad() {
		return securepayLoad;
	}


	public void setSecurepayLoad(int[] securepayLoad) {
		this.securepayLoad = securepayLoad;
	}

	public void setSecurepayLoad(String securepayLoad) {
		this.securepayLoad = MWMHandler.Util.HexStringToIntArray(securepayLoad);
	}



	public int getPacketLength() {
		return packetLength;
	}


	public void setPacketLength(int packetLength) {
		this.packetLength = packetLength;
	}


	public int getXOR() {
		return XOR;
	}


	public void setXOR(int xOR) {
		XOR = xOR;
	}


	public int getCommandClass() {
		return commandClass;
	}


	public void setCommandClass(int commandClass) {
		this.commandClass = commandClass;
	}

	/**
	 * These three getters read payload positions 0, 1 and 2 and throw if the payload is shorter.
	 */
	public int getSubCommand() {
		return payLoad[0];
	}
	
	public int getSubSubCommand() {
		return payLoad[1];
	}
	
	public int getSubSubSubCommand() {
		return payLoad[2];
	}
	
	public int getCommand() {
		return command;
	}


	public void setCommand(int command) {
		this.command = command;
	}


	public int[] getPayLoad() {
		return payLoad;
	}


	public void setPayLoad(int[] payLoad) {
		this.payLoad = payLoad;
	}


	/**
	 * Gives the frame to transmit, encrypted or plain according to useEncryption.
	 */
	public int[] toSend() {
		return this.getpacketint();
	}

	@Override
	public String toString() {
		return "MWMPacket: "+this.commandClass+" "+this.command;
	}

	public int[] getCurrentEncryptionkey() {
		return CurrentEncryptionkey;
	}


	public void setCurrentEncryptionkey(int[] currentEncryptionkey) {
		CurrentEncryptionkey = currentEncryptionkey;
	}


	public boolean isUseEncryption() {
		return useEncryption;
	}
	
	public boolean isUseOfflineEncryption() {
		return useOfflineEncryption;
	}


	public void setUseEncryption(boolean useEncryption) {
		this.useEncryption = useEncryption;
	}
	
	public void setUseOfflineEncryption(boolean useOfflineEncryption) {
		this.useOfflineEncryption = useOfflineEncryption;
	}
	public void setTSMB(long newTSMBsec){
		// The long is written big-endian into 8 bytes, so bytes 4 to 7 hold its low 32 bits;
		// 0x100000005 keeps 00 00 00 05.
		byte[] bytes = ByteBuffer.allocate(8).putLong(newTSMBsec).array();
		byte[] bytesFourlowest = new byte[] { bytes[4], bytes[5], bytes[6], bytes[7] };
		this.TSMB = MWMHandler.Util.byteArrayTointArray(bytesFourlowest);
	}
	
}
