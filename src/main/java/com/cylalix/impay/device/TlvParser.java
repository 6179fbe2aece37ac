/*
 * Scans like ShortTlvParser, with tags given as single bytes or hex patterns and unknown bytes
 * skipped. The difference is that in parseTlv's single-byte mode, tag 0x03 carries a two-byte
 * big-endian length. parseTlvShallow reads one length byte for every tag. Entries found before a
 * truncated record are returned as they stand.
 */
package com.cylalix.impay.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvParser {
	private byte[] tags;
	private byte[][] patterns;
	

	
	public TlvParser(byte[] tags)
	{
		this.tags=tags;
	}
	
	public TlvParser(String[] patterns)
	{
		loadPatterns(patterns);
	}
	


	/**
	 * Null or empty input leaves patterns null, so both parse methods then return an empty array;
	 * each decoded pattern is printed.
	 */
	private void loadPatterns(String[] patternStrings) {
		if(patternStrings!=null && patternStrings.length>0)
		{
			patterns=new byte[patternStrings.length][];
			for(int i=0;i<patternStrings.length;i++)
			{
				patterns[i]=hexToBytes(patternStrings[i]);
				System.out.println(Arrays.toString(patterns[i]));
			}
		}
		
	}
	
	/**
	 * Returns null for null, empty or odd-length strings; otherwise "0A1B" gives {10, 27}. Non-hex
	 * digits throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hexString) {  
		if(hexString==null || hexString.length()==0 || hexString.length()%2!=0)
		{
			return null;
		}
		byte[] result=new byte[hexString.length()/2];
		StringBuffer sb = new StringBuffer(hexString);  
	    
	    for (int i = 0; i < sb.length() - 1; i+=2) {  
	        String bitString = hexString.substring(i, i+2);  
	        result[i/2]=(byte) Integer.parseInt(bitString, 16);  
	    }
	    return result;
	}  

	/**
	 * 语法:键(tag)-长度(len)-值(value)
	 *  1）标签域是1个字节或一个预设的字节序列；
		2）长度域由1个字节组成，标签0x03时为2个字节
		3）值域是可变长度的字段组成
	 */
	public TlvEntry[] parseTlv(byte[] data)
	{
		List<TlvEntry> entries=new ArrayList<TlvEntry>();
		int offset=0;
		boolean isValid=false;
		if(tags!=null )
		{
			//find tag list
			while(offset<data.length)
			{
				// The entry tag is String.valueOf of the signed byte, e.g. "3" for 0x03 and "-97"
				// for 0x9F.
				byte thisTag=data[offset];
				isValid=false;
				for(int i=0;i<tags.length;i++)
				{
					if(thisTag==tags[i])
					{
						int thisLen=0;
						
						if(thisTag==(byte)0x03)//tag 0x03 has a two-byte length
						{
							// Both length bytes must exist after the tag; otherwise parsing stops
							// with the entries found so far.
							if(offset+2>=data.length)
								return entries.toArray(new TlvEntry[0]);
							offset+=1;//move to high char
							int lenHigh=(data[offset] & 0xff)<<8;
							
							offset+=1;//move to low char

							// & binds tighter than |, so this is lenHigh OR the unsigned low byte:
							// length bytes 01 02 give 0x0102 = 258.
							thisLen=lenHigh | data[offset] & 0xff;
							
						}
						else
						{
							if(offset+1>=data.length)
								return entries.toArray(new TlvEntry[0]);
							offset+=1;//move to next len entry
							thisLen=data[offset] & 0xff;
						}
						
						// offset now points at the last length byte, so the value needs thisLen
						// bytes after it; for 03 00 02 AA BB the length is 2 and exactly 2 bytes
						// remain, so the entry is kept.
						if(thisLen>data.length-offset-1)
							return entries.toArray(new TlvEntry[0]);
						byte[] thisData=new byte[thisLen];
						offset+=1;//move to next data position
						System.arraycopy(data, offset, thisData, 0, thisLen);
						TlvEntry singleEntry=new TlvEntry(String.valueOf(thisTag),thisLen,thisData);
						entries.add(singleEntry);
						offset=offset+thisLen;//move to next tag position
						isValid=true;
					}

				}

				
				if(!isValid)
				{
					offset=offset+1;
				}
			}

		}
		else if(patterns!=null)
		{
			
			while(offset<data.length)
			{
				isValid=false;
				for(int i=0;i<patterns.length;i++)
				{
					byte[] thisPattern=patterns[i];
					
					// Near the end, copyOfRange pads with zeros, but lenPosition then lies past
					// the end, so the combined test skips that pattern.
					byte[] thisData=Arrays.copyOfRange(data, offset, offset+thisPattern.length);
					int lenPosition=offset+thisPattern.length;
					if(!Arrays.equals(thisPattern, thisData) || lenPosition>=data.length)
						continue;
				

					int thisLen=data[lenPosition] & 0xff;
					
					offset=lenPosition+1;
					if(thisLen>data.length-offset)
						return entries.toArray(new TlvEntry[0]);
					thisData=new byte[thisLen];
					byte[] hexPattern = thisPattern;
					System.arraycopy(data, offset, thisData, 0, thisLen);
					TlvEntry singleEntry=new TlvEntry(GPMethods.bytesToHexString(hexPattern),thisLen,thisData);
					entries.add(singleEntry);
					System.out.println(singleEntry);
					offset=offset+thisLen;//move to next tag position
					isValid=true;
					// The first matching pattern wins, so a longer pattern must be listed before
					// any pattern that is its prefix.
					break;
				}
				if(!isValid)
				{
					offset=offset+1;
				}
			}

		}
		
		TlvEntry[] entryArray=new TlvEntry[0];
		
		return entries.toArray(entryArray);
	}
	
	/**
	 * 语法:键(tag)-长度(len)-无值(value)
	 */
	public TlvEntry[] parseTlvShallow(byte[] data)
	{
		List<TlvEntry> entries=new ArrayList<TlvEntry>();
		int offset=0;
		boolean isValid=false;
		if(tags!=null)
		{
			//find tag list
			while(offset<data.length)
			{
				byte thisTag=data[offset];

				for(int i=0;i<tags.length;i++)
				{
					if(thisTag==tags[i])
					{
						if(offset+1>=data.length)
							break;
						// Only the tag and length byte are consumed, so value bytes are scanned
						// for tags as well.
						offset+=1;//move to next len entry
						// The length byte is read as unsigned, giving 0 to 255.
						int thisLen=data[offset] & 0xff;
						TlvEntry singleEntry=new TlvEntry(String.valueOf(thisTag),thisLen,null);
						entries.add(singleEntry);
					}

				}
				offset=offset+1;
			}

		}
		else if(patterns!=null)
		{
			while(offset<data.length)
			{
				isValid=false;
				for(int i=0;i<patterns.length;i++)
				{
					byte[] thisPattern=patterns[i];
					byte[] thisData=Arrays.copyOfRange(data, offset, offset+thisPattern.length);
					int lenPosition=offset+thisPattern.length;
					if(!Arrays.equals(thisPattern, thisData) || lenPosition>=data.length)
						continue;

					int thisLen=data[lenPosition] & 0xff;
					TlvEntry singleEntry=new TlvEntry(GPMethods.bytesToHexString(thisPattern),thisLen,null);
					entries.add(singleEntry);
					System.out.println(singleEntry);
					// The scan resumes at the length byte, so value bytes are scanned for patterns
					// too.
					offset=lenPosition;
					isValid=true;
					break;
				}
				if(!isValid)
				{
					offset=offset+1;
				}
			}

		}
		
		
		TlvEntry[] entryArray=new TlvEntry[0];
		
		return entries.toArray(entryArray);
	}
}
