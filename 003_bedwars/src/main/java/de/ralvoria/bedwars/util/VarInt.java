/*
 * Encodes ints in a variable-length byte format and decodes them back, for byte arrays and for the
 * buffered stream types. The first byte carries a continuation flag in bit 7, a sign flag in bit 6
 * and the low six bits; each further byte adds seven bits plus its own continuation flag, so a
 * value takes one to five bytes. Negative values are stored as their bitwise complement with the
 * sign flag set, so small magnitudes of either sign stay short.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

public class VarInt {
	
	public static byte[] encodeVarInt(int paramInteger){
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		
		   // Shifting by 25 moves sign bit 31 down to bit 6: 0x40 for negatives, 0 otherwise.
		   final byte bSign = (byte) (((paramInteger >> 25) & 0x40) ); //get the sign bit
		   // XOR with the all-ones mask turns a negative n into ~n, which is non-negative, so the
		   // shifts below reach zero and the loop ends; -1 becomes 0 and encodes as the single
		   // byte 0x40.
		   paramInteger ^= (paramInteger >> 31); //if it's negative, we'll flip the bits
		   byte value = (byte) (bSign | (paramInteger & 0x3f)); //ready with the first (partial) byte. 
		   paramInteger >>= 6;
		   if(paramInteger != 0){
			   // Example: 100 gives a first byte of 0x24 | 0x80 = 0xA4, then 100 >> 6 = 1 is
			   // written as 0x01.
			   value |= 0x80;
	
			   do{
				   byteOut.write(value);
				   value = (byte) (paramInteger & 0x7f);
				   paramInteger >>= 7;
				   value |= (paramInteger!=0?0x80:0);
			   } while (paramInteger != 0);
		   }
		   byteOut.write(value);
		   try{
			   byteOut.close();
		   }catch(IOException e){
			   e.printStackTrace();
		   }
		   
		   return byteOut.toByteArray();
	}
	
	public static Map.Entry<Integer, Integer> decodeVarInt(byte[] bytes, int position){
		// The byte is sign-extended to int, so only the masks and the shift with & 0x01 pick out
		// the intended bits.
		final int v  = bytes[position];
		int result = v & 0x3f;
		final int signum = (v >> 6) & 0x01;
		boolean hasMore = (v & 0x80) != 0;
	    
		if (hasMore){
		      // Returns null when a continuation flag points past the array end.
		      if (position + 1 >= bytes.length)
		    	  return null;
		      
		      final int b = bytes[++position];
		      result |= (b & 0x7f) << 6;
		      hasMore = (b & 0x80) != 0;
		      if(hasMore){
		    	  if (position + 1 >= bytes.length)
		    		  return null;
		    	  
		    	  final int c = bytes[++position];
		    	  result |= (c & 0x7f) << 13;
		    	  hasMore = (c & 0x80) != 0;
		    	  if(hasMore){
		    		  if (position + 1 >= bytes.length)
		    			  return null;
		    		  
		    		  final int d = bytes[++position];
		    		  result |= (d & 0x7f) << 20;
		    		  hasMore = (d & 0x80) != 0;
		    		  if(hasMore){
		    			  if (position + 1 >= bytes.length)
		    				  return null;
		    			  
		    			  final int e = bytes[++position];
		    			  // The fifth byte supplies bits 27 and up; no flag is read after it, as
		    			  // five bytes is the maximum.
		    			  result |= (e & 0x7f) << 27;
		    		  }
		    	  }
		      }
		}
		final int part1 = result;
		// -signum is 0 or all ones, so the XOR undoes the complement taken when encoding: 0xA4
		// 0x01 gives 100, and 0x40 gives -1.
		final int part2 = -signum;
		position++;
		// The key is the index just past the value, ready for the next decode.
		return new AbstractMap.SimpleEntry<>(position, part1 ^ part2);
	}
	
	 public static void writeVarInt(int paramInteger, BufferedWriteStream out ){
		   final byte bSign = (byte) (((paramInteger >> 25) & 0x40) ); //get the sign bit
		   paramInteger ^= (paramInteger >> 31); //if it's negative, we'll flip the bits
		   byte value = (byte) (bSign | (paramInteger & 0x3f)); //ready with the first (partial) byte. 
		   paramInteger >>= 6;
		   if(paramInteger != 0){
			   value |= 0x80;
	
			   do {
				   out.write(value);
				   value = (byte) (paramInteger & 0x7f);
				   paramInteger >>= 7;
				   value |= (paramInteger!=0?0x80:0);
			   } while (paramInteger != 0);
		   }
		   
		   out.write(value);
	 }
	 
	/**
	 * Reads as many bytes as the continuation flags call for, without checking what remains in the
	 * stream.
	 */
	public static int readVarInt(BufferedReadStream in){
		  final byte v = in.readByte(); 

		  int result = v & 0x3f;
		  final int signum = (v >> 6) & 0x01;
		  boolean hasMore = (v & 0x80) != 0;
	      
		  if(hasMore){
	       	final int b = in.readByte();
	       	result |= (b & 0x7f) << 6;
	       	hasMore = (b & 0x80) != 0;
	       	if(hasMore) {
	       		final int c = in.readByte();
	       		result |= (c & 0x7f) << 13;
	       		hasMore = (c & 0x80) != 0;
	       		if(hasMore){
	           		final int d = in.readByte();
	           		result |= (d & 0x7f) << 20;
	           		hasMore = (d & 0x80) != 0;
	           		if(hasMore){
	           			int e = in.readByte();
	           			result |= (e & 0x7f) << 27;
	           		}
	        	}
	       	}
		  }
	      final int part1 = result;
	      final int part2 = -signum;
	      return (part1 ^ part2); 
	}
	
	/**
	 * count is a number of ints; returns the bytes written, and dest must have room or arraycopy
	 * throws.
	 */
	public static int encodeVarInts(final int[] source,
            int sourcePos,
            final int count,
            final byte[] dest,
            int destPos){
	      final int initialPos = destPos;
	      for (int qq = 0; qq < count; ++qq) {
	         int value = source[sourcePos++];
	         byte[] bytes = encodeVarInt(value);
	         System.arraycopy(bytes, 0, dest, destPos, bytes.length);
	         destPos += bytes.length;
	      }
	      return destPos - initialPos;
	   }
	
	final static int decodeVarInts(final byte[] source,
            int sourcePos,
            final int count,
            final int dest[],
            int destPos){
		final int initialPos = destPos;
		// Here count is a span of source bytes, not a number of values; decoding stops once
		// sourcePos reaches that end, and the result is the number of ints stored.
		final int len = sourcePos + count;
		while (sourcePos < len){
			Map.Entry<Integer, Integer> entry = decodeVarInt(source, sourcePos);
			sourcePos = entry.getKey();
			dest[destPos++] = entry.getValue();
		}
		return destPos - initialPos;
	}	


}
