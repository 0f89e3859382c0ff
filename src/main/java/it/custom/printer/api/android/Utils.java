/*
 * Converts between Java's signed bytes and unsigned 0-255 integers, and packs int arrays into byte
 * arrays, optionally followed by one or two trailing values.
 */
package it.custom.printer.api.android;

class Utils
{
	public static byte IntegerToByte(final int ivalue)
	{
             // Values from 128 to 255 map to -128..-1 so the byte keeps the same bit pattern, e.g.
             // 200 becomes -56.
             if(ivalue < 128) return (byte)ivalue;
             else return (byte)(ivalue - 256);
	}
	public static int ByteToInteger(final byte bvalue)
	{
		// Reverses IntegerToByte, so the byte -56 yields 200.
		if(bvalue >= 0) return bvalue;
		else return bvalue + 256;
	}
	public static int CharToInteger(final char cvalue)
	{
		if(cvalue >= 0) return cvalue;
		else return cvalue + 256;
	}
	public static byte[] IntegerToByte(final int[] iBuffervalue)
	{
		byte[] bBufferOut = new byte[iBuffervalue.length];
		
		int i;
		for(i = 0; i < iBuffervalue.length; ++i)
			bBufferOut[i] = IntegerToByte(iBuffervalue[i]);		
		
		return bBufferOut;
	}
	public static byte[] IntegerToByte(final int[] iBuffervalue,final int iAddValue)
	{
		byte[] bBufferOut;
		
		bBufferOut = new byte[iBuffervalue.length + 1];
		
		int i;
		for(i = 0; i < iBuffervalue.length; ++i)
			bBufferOut[i] = IntegerToByte(iBuffervalue[i]);		
		
		// The extra value fills the single slot past the copied elements, so {27, 64} plus 10
		// gives three bytes.
		bBufferOut[iBuffervalue.length] = IntegerToByte(iAddValue);
		
		return bBufferOut;
	}	
	public static byte[] IntegerToByte(final int[] iBuffervalue,final int iAddValue1,final int iAddValue2)
	{
		byte[] bBufferOut;
		
		bBufferOut = new byte[iBuffervalue.length + 2];
		
		int i;
		for(i = 0; i < iBuffervalue.length; ++i)
			bBufferOut[i] = IntegerToByte(iBuffervalue[i]);		
		
		// Both appended values follow the copied elements in argument order.
		bBufferOut[iBuffervalue.length] = IntegerToByte(iAddValue1);		
		bBufferOut[iBuffervalue.length + 1] = IntegerToByte(iAddValue2);		
		
		return bBufferOut;
	}		
	
}
