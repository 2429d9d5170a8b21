/*
 * Collects a card reader message, either all at once through setData or block by block through
 * handleData, frames the text between the start and end markers, splits it at '|' and records the
 * format code from the first field. The format-specific getters map the current format code to a
 * field position and read it through getFieldValue, returning "" when the format lacks that field
 * or the field is absent. PAN, last four digits, IIN, expiry and service code are parsed from the
 * masked track 2 text, falling back to masked track 1; the cardholder name comes from masked track
 * 1. All state lives in the instance fields, clearData resets it, and a message must be parsed
 * before any getter returns field data.
 */
package com.syvivia.mobile.android.mtlib;

import android.util.Log;

public class MTSCRASMSRCardData implements IMTCardData, IMTCardDataHandler
{
	private static final String TAG = MTSCRASMSRCardData.class.getSimpleName();

	/**
	 * Start-of-message marker; null means the message is taken to begin at offset 0, because
	 * findKey returns 0 for a null key on non-empty data.
	 */
	private byte[] mSOM;
	/**
	 * End-of-message marker; the text handed to the field split stops just before its first
	 * occurrence.
	 */
	private byte[] mEOM;
	private byte mFS;
	private static byte[]	SOM_DEFAULT = null;
	private static byte[]	EOM_DEFAULT = {0x0D};
	private static byte		FS_DEFAULT = 0x7C;
	/**
	 * Position of the format code after the message is split at '|'; every index constant below
	 * counts from here, so position 1 is the first field after the code.
	 */
	private static int		FORMATCODE_INDEX = 0;
	private static String	FORMATCODE_M001 = "M001";
	private static String	FORMATCODE_M002 = "M002";
	private static String	FORMATCODE_Q001 = "Q001";
	private static String	FORMATCODE_Q002 = "Q002";
	private static String	FORMATCODE_Q003 = "Q003";
	
	/**
	 * M001 field positions in the split array; the M002 table below reuses positions 1 to 17
	 * unchanged and adds 18 to 20.
	 */
	private static int		M001_TRACK1_MASKED_DATA_INDEX = 1;
	private static int		M001_TRACK2_MASKED_DATA_INDEX = 2;
	private static int		M001_TRACK3_MASKED_DATA_INDEX = 3;
	private static int		M001_TRACK1_ENCRYPTED_DATA_INDEX = 4;
	private static int		M001_TRACK2_ENCRYPTED_DATA_INDEX = 5;
	private static int		M001_TRACK3_ENCRYPTED_DATA_INDEX = 6;
	private static int		M001_MP_STATUS = 7;
	private static int		M001_ENCRYPTED_MP_DATA = 8;
	private static int		M001_ENCRYPTED_SESSION_ID = 9;
	private static int		M001_MSR_DUKPT_KEY_SERIAL_NUMBER = 10;
	private static int		M001_MSR_DUKPT_KEY_INFO = 11;
	private static int		M001_MP_DUKPT_KEY_SERIAL_NUMBER = 12;
	private static int		M001_MP_DUKPT_KEY_INFO = 13;
	private static int		M001_DEVICE_SERIAL_NUMBER = 14;
	private static int		M001_MAC_DUKPT_KEY_INFO = 15;
	private static int		M001_MAC_MESSAGE_LENGTH = 16;
	private static int		M001_MAC = 17;

	private static int		M002_TRACK1_MASKED_DATA_INDEX = 1;
	private static int		M002_TRACK2_MASKED_DATA_INDEX = 2;
	private static int		M002_TRACK3_MASKED_DATA_INDEX = 3;
	private static int		M002_TRACK1_ENCRYPTED_DATA_INDEX = 4;
	private static int		M002_TRACK2_ENCRYPTED_DATA_INDEX = 5;
	private static int		M002_TRACK3_ENCRYPTED_DATA_INDEX = 6;
	private static int		M002_MP_STATUS = 7;
	private static int		M002_ENCRYPTED_MP_DATA = 8;
	private static int		M002_ENCRYPTED_SESSION_ID = 9;
	private static int		M002_MSR_DUKPT_KEY_SERIAL_NUMBER = 10;
	private static int		M002_MSR_DUKPT_KEY_INFO = 11;
	private static int		M002_MP_DUKPT_KEY_SERIAL_NUMBER = 12;
	private static int		M002_MP_DUKPT_KEY_INFO = 13;
	private static int		M002_DEVICE_SERIAL_NUMBER = 14;
	private static int		M002_MAC_DUKPT_KEY_INFO = 15;
	private static int		M002_MAC_MESSAGE_LENGTH = 16;
	private static int		M002_MAC = 17;
	private static int		M002_ENCRYPTED_SCDE = 18;
	private static int		M002_SCDE_DUKPT_KEY_SERIAL_NUMBER = 19;
	private static int		M002_SCDE_DUKPT_KEY_INFO = 20;

	/**
	 * Q001 and Q002 put the token key fields first and the device serial, MAC key info, MAC length
	 * and MAC last, at positions that differ from the M formats; Q003 carries only a message code
	 * and text.
	 */
	private static int		Q001_TOKEN_DUKPT_KEY_SERIAL_NUMBER = 1;
	private static int		Q001_TOKEN_DUKPT_KEY_INFO = 2;
	private static int		Q001_QWANTUM_STATUS = 3;
	private static int		Q001_QWANTUM_TOKEN = 4;
	private static int		Q001_ENCRYPTED_SESSION_ID = 5;
	private static int		Q001_QWANTUM_CARD_ID = 6;
	private static int		Q001_DEVICE_SERIAL_NUMBER = 7;
	private static int		Q001_MAC_DUKPT_KEY_INFO = 8;
	private static int		Q001_MAC_MESSAGE_LENGTH = 9;
	private static int		Q001_MAC = 10;

	private static int		Q002_TOKEN_DUKPT_KEY_SERIAL_NUMBER = 1;
	private static int		Q002_TOKEN_DUKPT_KEY_INFO = 2;
	private static int		Q002_ENCRYPTED_SESSION_ID = 3;
	private static int		Q002_ENCRYPTED_QWANTUM_DATA_BUFFER = 4;
	private static int		Q002_DEVICE_SERIAL_NUMBER = 5;
	private static int		Q002_MAC_DUKPT_KEY_INFO = 6;
	private static int		Q002_MAC_MESSAGE_LENGTH = 7;
	private static int		Q002_MAC = 8;

	private static int		Q003_CUSTOMER_MESSAGE_CODE = 1;
	private static int		Q003_CUSTOMER_MESSAGE_TEXT = 2;

	/**
	 * Raw message bytes, either copied in by setData or accumulated across blocks by handleData;
	 * getData returns this array itself, not a copy.
	 */
	private byte[]			m_smsrData;
	/**
	 * Framed message text and its '|' fields, rebuilt by each parseSMSRData run; the array stays
	 * null until a message is parsed, and getFieldValue turns that into empty results.
	 */
	private String			m_smsrString;
	private String[]		m_smsrArray;
	/**
	 * Set by setData on every call and by handleData once the full length has arrived; cleared
	 * only by clearData.
	 */
	private boolean			m_smsrReady;
	
	/**
	 * Format code as received, in its original case, and the matched enum value; FormatNA means no
	 * recognised code, and then every format-specific getter returns "".
	 */
	private String			m_formatCodeString = "";
	private FORMATCODE      m_formatCode = FORMATCODE.FormatNA;
	private enum FORMATCODE { FormatNA, FormatM001, FormatM002, FormatQ001, FormatQ002, FormatQ003 };

    /**
     * Starts with no start marker, the default end marker and separator, and empty parse state.
     */
    public MTSCRASMSRCardData()
    {
        setSOM(SOM_DEFAULT);
        setEOM(EOM_DEFAULT);
        setFS(FS_DEFAULT);
        clearData();
    }

    /**
     * Returns the index of the first occurrence of key in message, 0 for a null key on non-empty
     * input, and -1 for a null or empty message or no match. Example: message {'A','B',0x0D,'C'}
     * with key {0x0D} tries m from 0 to 3, matches at m=2 and returns 2.
     */
    private int findKey(byte[] message, byte[] key)
    {
        int result = -1;
        if (message != null)
        {
            int ml = message.length;
            if (ml > 0)
            {
                // Without a key the data is treated as starting at the beginning
                if (key == null)
                {
                    return 0;
                }
                int kl = key.length;
                boolean found = false;
                // The bound keeps m+k inside the message, and the !found test stops at the first
                // match, so the earliest index wins; a key longer than the message makes the bound
                // zero or less and the result stays -1. An empty key matches at once at index 0.
                for (int m=0; m < ml + 1 - kl && !found; m++)
                {
                    // Assume that we have found the key
                    found = true; 
                    for (int k=0; k < kl; k++)
                    {
                        if (message[m+k] != key[k])
                        {
                            // The current character does not match the next key character. Stop comparing this key.
                            found = false;
                            break;
                        }
                    }
                    if (found)
                    {
                        result = m;
                    }
                }
            }
        }
        return result;
    }

	@Override
	public void setSOM(byte[] som) 
	{
		this.mSOM = som;
	}

	@Override
	public void setEOM(byte[] eom) 
	{
		this.mEOM = eom;
	}

	@Override
	public void setFS(byte fs) 
	{
		this.mFS = fs;
	}

	@Override
	public void setDataThreshold(int capacity)
	{

	}

	/**
	 * Resets every parse field; the markers set through setSOM, setEOM and setFS are kept.
	 */
	@Override
	public void clearData() 
	{
		m_smsrData = null;
		m_smsrString = "";
		m_smsrArray = null;
		
		m_smsrReady = false;
		
		m_formatCodeString = "";
		m_formatCode = FORMATCODE.FormatNA;
	}

	@Override
	public boolean isDataReady() 
	{
		return m_smsrReady;
	}

	protected void parseSMSRData()
	{
	    // Fewer than three bytes are ignored entirely, so the previous text, fields and format
	    // code stay in place.
	    int smsrDataLength = (m_smsrData != null) ? m_smsrData.length : 0;
	    if (smsrDataLength < 3)
	        return;

	    int smsrStartIndex = findKey(m_smsrData, this.mSOM);
	    int smsrEndIndex = findKey(m_smsrData, this.mEOM);
	    
	    // Framing applies only when both markers are found and the end lies after the start;
	    // otherwise the whole buffer becomes the text. With the default null start marker and the
	    // end marker at index 40, start is 0 and the text is bytes 0 to 39, without the marker.
	    if (smsrStartIndex >= 0 && smsrEndIndex >= 0 && smsrEndIndex > smsrStartIndex)
	    {
	        // Skip past the start marker so it does not become part of the format code field.
	        int smsrStartOffset = smsrStartIndex + ((this.mSOM != null) ? this.mSOM.length : 0);
	        int smsrLength = smsrEndIndex - smsrStartOffset;
	        // This String constructor decodes the bytes with the platform default charset.
	        m_smsrString = new String(m_smsrData, smsrStartOffset, smsrLength);
	    }
	    else
	    {
	        m_smsrString = new String(m_smsrData, 0, smsrDataLength);
	    }

	    // String.split drops trailing empty strings, so "M001|a||" yields only ["M001","a"], and
	    // getters then read the missing positions as "".
	    m_smsrArray = m_smsrString.split("\\|");

	    // Parse the format code
	    int itemCount = (m_smsrArray != null) ? m_smsrArray.length : 0;
        if (itemCount > 0)
        {
			// Reset first so a code matching none of the five below leaves FormatNA instead of the
			// previous message's format; matching ignores case, so "m001" selects FormatM001.
			m_formatCode = FORMATCODE.FormatNA;
			m_formatCodeString = m_smsrArray[FORMATCODE_INDEX];
            if (m_formatCodeString.equalsIgnoreCase(FORMATCODE_M001))
            {
				m_formatCode = FORMATCODE.FormatM001;
            }
            else
            {
                if (m_formatCodeString.equalsIgnoreCase(FORMATCODE_M002))
				{
					m_formatCode = FORMATCODE.FormatM002;
                }
                else
                {
                    if (m_formatCodeString.equalsIgnoreCase(FORMATCODE_Q001))
					{
						m_formatCode = FORMATCODE.FormatQ001;
                    }
                    else
                    {
                        if (m_formatCodeString.equalsIgnoreCase(FORMATCODE_Q002))
						{
							m_formatCode = FORMATCODE.FormatQ002;
                        }
                        else
                        {
                            if (m_formatCodeString.equalsIgnoreCase(FORMATCODE_Q003))
                            {
                                m_formatCode = FORMATCODE.FormatQ003;
                            }
                        }
                    }
                }
            }
        }
	}
	
	/**
	 * Replaces the buffer with a copy of data and parses it at once, marking the data ready even
	 * for null or empty input; in that case the buffer becomes null, nothing is parsed, and the
	 * earlier text, fields and format code remain until clearData.
	 */
	@Override
	public void setData(byte[] data) 
	{
		m_smsrData = null;
		m_smsrReady = true;

		if (data != null && data.length > 0)
		{
			// Set the data
			int dataLength = data.length;
			m_smsrData = new byte[dataLength];
			System.arraycopy(data, 0, m_smsrData, 0, dataLength);
			parseSMSRData();
		}
	}

	/**
	 * Assembles a message from blocks that each begin with a 7-byte header: byte 0 is checked
	 * against the block length, bytes 1-2 give the block's offset into the message, bytes 3-4 a
	 * tag, bytes 5-6 the total message length, and the payload follows from byte 7.
	 */
	@Override
	public void handleData(byte[] data)
    {
	    int totalLength = 0;
	    if (data != null && data.length > 0)
	    {
	        int dataLength = data.length;
	        // The payload is everything after the 7 header bytes, so a block needs at least 8
	        // bytes to be used; a shorter one leaves totalLength at 0 and nothing is parsed.
	        int dataPayloadLength = dataLength - 7;
            int msrSoftwareVersionLength = data[0];
            // Confirm that we have a dataPayloadLength
            // Confirm that we have the entire msrSoftwareVersion buffer
            if (dataPayloadLength > 0 && dataLength - 1 >= msrSoftwareVersionLength)
            {
                // Two-byte big-endian values; the low byte is masked to 0..255 before adding, so
                // bytes 0x01 and 0x2C give 256 + 44 = 300.
                int offset = (data[1] << 8) + (data[2] & 0x00FF);
                int tag = (data[3] << 8) + (data[4] & 0x00FF);
                
                // Total length of the complete card data
                totalLength = (data[5] << 8) + (data[6] & 0x00FF);

                Log.i(TAG, "** totalLength=" + totalLength);
                Log.i(TAG, "** offset=" + offset);
                Log.i(TAG, "** dataLen=" + dataLength);
                Log.i(TAG, "** payloadLen=" + dataPayloadLength);
                
                // Offset 0 begins a new message and discards any bytes held from earlier blocks.
                if (offset == 0)
                {
                    // This is the first block, allocate m_smsrData and copy the first block
                    m_smsrData = new byte[dataPayloadLength];
                    System.arraycopy(data, 7, m_smsrData, 0, dataPayloadLength);
                }
                else
                {
                    // This is not the first block, confirm that  m_smsrData has already been allocated from the first block
                    if (m_smsrData != null)
                    {
                        // A later block is appended only when its offset equals the bytes already
                        // held, so a repeated, skipped or out-of-order block is dropped without
                        // error, as is any block arriving before an offset-0 block. Example: a
                        // first block with 3 payload bytes and total 5, then one at offset 3 with
                        // 2 payload bytes, leaves 5 bytes.
                        int smsrDataLength = m_smsrData.length;
                        // Confirm that we are adding data at the correct offset
                        if (offset == smsrDataLength)
                        {
                            // Allocate a new buffer with the combined length of what we have and what we are adding
                            byte[] smsrDataCombined = new byte[smsrDataLength + dataPayloadLength];
                            System.arraycopy(m_smsrData, 0, smsrDataCombined, 0, smsrDataLength);
                            System.arraycopy(data, 7, smsrDataCombined, smsrDataLength, dataPayloadLength);
                            m_smsrData = smsrDataCombined;
                            Log.i(TAG, "** smsrDataLength=" + m_smsrData.length);
                        }
                    }
                }
            }
	    }

        // Confirm that we have totalLength for m_smsrData as long as there is at least 1 block
	    if (totalLength > 0 && m_smsrData != null && m_smsrData.length >= totalLength)
        {
            // Reached once the held bytes cover the total from this block's header; before that
            // the ready flag keeps its earlier value, and any further block that still passes
            // these checks triggers a fresh parse.
            m_smsrReady = true;
            parseSMSRData();
        }
    }

	@Override
	public byte[] getData() 
	{
		return m_smsrData;
	}

	@Override
	public void clearBuffers() 
	{
		clearData();
	}

	/**
	 * Returns the field at fieldIndex from the last parse, or "" when nothing has been parsed (the
	 * null array throws and the catch absorbs it), when the index is past the end, or for a
	 * negative index.
	 */
	protected String getFieldValue(int fieldIndex)
	{
		String result = "";
		try
		{
		    int smsrArrayLength = m_smsrArray.length;
		    if (smsrArrayLength > fieldIndex)
		    {
		        result = m_smsrArray[fieldIndex];
		    }
		}
		catch (Exception ex)
		{

		}

		return result;
	}
	
	@Override
	public int getDataFieldCount() 
	{
		return 0;
	}

	@Override
	public void setConfiguration(String info) 
	{

	}

	@Override
	public String getDeviceName() 
	{
		return "";
	}

	@Override
	public String getDeviceConfig(String configString) 
	{
		return "";
	}

	@Override
	public String getEncryptionStatus() 
	{
		return "";
	}

	@Override
	public long getBatteryLevel() 
	{
		return MTDeviceConstants.BATTERY_LEVEL_NA;
	}

	@Override
	public long getSwipeCount() 
	{
		return MTDeviceConstants.SWIPE_COUNT_NA;
	}

	@Override
	public String getResponseType() {
		return "";
	}

	/**
	 * Like the other format-specific getters, this picks the field position for the current
	 * format; every format not listed, here all but M001 and M002, gives "".
	 */
	@Override
	public String getMagnePrintStatus() 
	{
	    String result = "";
		switch (m_formatCode)
		{
			case FormatM001:
				result = getFieldValue(M001_MP_STATUS);
				break;

			case FormatM002:
				result = getFieldValue(M002_MP_STATUS);
				break;
        }
		return result;
	}

	@Override
	public String getMagnePrint() 
	{
        String result = "";
		switch (m_formatCode)
		{
			case FormatM001:
				result = getFieldValue(M001_ENCRYPTED_MP_DATA);
				break;

			case FormatM002:
				result = getFieldValue(M002_ENCRYPTED_MP_DATA);
				break;
        }
		return result;
	}

	@Override
	public String getCapMagnePrint() 
	{
		return "";
	}

	@Override
	public String getCapMagnePrintEncryption() 
	{
		return "";
	}

	@Override
	public String getCapMagneSafe20Encryption() 
	{
		return "";
	}

	@Override
	public String getCapMagStripeEncryption() 
	{
		return "";
	}

	@Override
	public String getCapMSR() 
	{
		return "";
	}

	@Override
	public String getCapTracks() 
	{
		return "";
	}

	@Override
	public String getFirmware() 
	{
		return "";
	}

	@Override
	public String getSyviViaDeviceSerial() 
	{
		return "";
	}

	/**
	 * Present in four formats: position 14 for M001 and M002, 7 for Q001 and 5 for Q002; Q003 and
	 * unrecognised messages give "".
	 */
	@Override
	public String getDeviceSerial() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_DEVICE_SERIAL_NUMBER);
				break;

			case FormatM002:
				result = getFieldValue(M002_DEVICE_SERIAL_NUMBER);
				break;
			
			case FormatQ001:
				result = getFieldValue(Q001_DEVICE_SERIAL_NUMBER);
				break;

			case FormatQ002:
				result = getFieldValue(Q002_DEVICE_SERIAL_NUMBER);
				break;
        }
		return result;
	}

	@Override
	public String getTLVVersion() 
	{
		return "";
	}

	/**
	 * Builds two characters per track, track 1 first, from the getTrack1, getTrack2 and getTrack3
	 * values: "01" when a value equals one of the short patterns ignoring case, and "00"
	 * otherwise, including when empty. Example: track 1 "%e?" with other text on tracks 2 and 3
	 * gives "010000".
	 */
	@Override
	public String getTrackDecodeStatus() 
	{
		String TDS = "";
		try
		{
			String trackData = "";
			trackData = getTrack1();
			String track1DecodeStatus = "00";
			if(trackData.equalsIgnoreCase("%E?")) {
				track1DecodeStatus = "01";
			} else if(trackData.equalsIgnoreCase("")) {
				track1DecodeStatus = "00";
			}
			
			String track2DecodeStatus = "00";
			trackData = getTrack2();
			if(trackData.equalsIgnoreCase(";E?")) {
				track2DecodeStatus = "01";
			} else if(trackData.equalsIgnoreCase("")) {
				track2DecodeStatus = "00";
			}
			
			String track3DecodeStatus = "00";
			trackData = getTrack3();
			// Track 3 accepts either of two patterns.
			if(trackData.equalsIgnoreCase("+E?") || trackData.equalsIgnoreCase(";E?")) {
				track3DecodeStatus = "01";
			} else if(trackData.equalsIgnoreCase("")) {
				track3DecodeStatus = "00";
			}
			TDS = track1DecodeStatus + track2DecodeStatus + track3DecodeStatus;
		}
		catch (Exception ex)
		{

		}
        return TDS;
	}

	/**
	 * Returns the encrypted track 1 field, position 4 in both M formats, not the masked one.
	 */
	@Override
	public String getTrack1() 
	{
		String result = "";
		switch (m_formatCode)
		{
			case FormatM001:
				result = getFieldValue(M001_TRACK1_ENCRYPTED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK1_ENCRYPTED_DATA_INDEX);
				break;
		}
		return result;
	}

	@Override
	public String getTrack1Masked() 
	{
    	String result = "";
		switch (m_formatCode)
		{
			case FormatM001:
				result = getFieldValue(M001_TRACK1_MASKED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK1_MASKED_DATA_INDEX);
				break;
        }
		return result;
	}

	@Override
	public String getTrack2() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_TRACK2_ENCRYPTED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK2_ENCRYPTED_DATA_INDEX);
				break;
        }
		return result;
	}

	@Override
	public String getTrack2Masked() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_TRACK2_MASKED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK2_MASKED_DATA_INDEX);
				break;
        }
		return result;
	}

	@Override
	public String getTrack3() 
	{
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_TRACK3_ENCRYPTED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK3_ENCRYPTED_DATA_INDEX);
				break;
        }
		return result;
	}

	@Override
	public String getTrack3Masked() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_TRACK3_MASKED_DATA_INDEX);
				break;

			case FormatM002:
				result = getFieldValue(M002_TRACK3_MASKED_DATA_INDEX);
				break;
		}
        return result;
	}

	/**
	 * Joins the three masked tracks with no separator, so this result alone cannot be split back
	 * into tracks.
	 */
	@Override
	public String getMaskedTracks() 
	{
        String result = getTrack1Masked() + getTrack2Masked() + getTrack3Masked();
		return result;
	}

	@Override
	public String getSessionID() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result =  getFieldValue(M001_ENCRYPTED_SESSION_ID);
				break;

			case FormatM002:
				result =  getFieldValue(M002_ENCRYPTED_SESSION_ID);
				break;
			
			case FormatQ001:
				result =  getFieldValue(Q001_ENCRYPTED_SESSION_ID);
				break;

			case FormatQ002:
				result =  getFieldValue(Q002_ENCRYPTED_SESSION_ID);
				break;
		}
		
		return result;
	}

	/**
	 * Reads the same field as getMSRDUKPTKeySerialNumber, position 10 in both M formats.
	 */
	@Override
	public String getKSN() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MSR_DUKPT_KEY_SERIAL_NUMBER);
				break;

			case FormatM002:
				result = getFieldValue(M002_MSR_DUKPT_KEY_SERIAL_NUMBER);
				break;
        }
		return result;
	}

	@Override
	public String getCardStatus() 
	{
		return "";
	}

	@Override
	public long getCardDataCRC() 
	{
		return 0;
	}

	@Override
	public String getHashCode() 
	{
		return "";
	}

	@Override
	public String getCardPAN() 
	{
		return getMaskedPAN();
	}

	/**
	 * Last four characters of the masked PAN, or "" when it has fewer than four;
	 * "123456******7890" gives "7890".
	 */
	@Override
	public String getCardLast4() 
	{
		String pan = getMaskedPAN();
		String card4 = "";
        if (pan.length() >= 4)
        {
            card4 = pan.substring(pan.length() - 4);
        }
		return card4;
	}

	/**
	 * First six characters of the masked PAN, or "" when shorter; "123456******7890" gives
	 * "123456".
	 */
	@Override
	public String getCardIIN() 
	{
		String pan = getMaskedPAN();
		String iin = "";
        if (pan.length() >= 6)
        {
        	iin = pan.substring(0, 6);
        }
		return iin;
	}

	@Override
	public String getCardName() 
	{
		return getNameFromMaskedTrack1();
	}

	/**
	 * The additional info holds seven characters after the PAN, expiry first; for "2512101"
	 * getCardExpDate returns "2512" and this returns "101". Any info longer than six characters
	 * yields everything from index 4 on.
	 */
	@Override
	public String getCardServiceCode() 
	{
		String addInfo = getAdditionalInfo();
		String serviceCode = "";
        if (addInfo.length() > 6)
        {
            serviceCode = addInfo.substring(4);
        }
		return serviceCode;
	}

	@Override
	public String getCardExpDate() 
	{
		String addInfo = getAdditionalInfo();
		String expDate = "";
        if (addInfo.length() > 6)
        {
            expDate = addInfo.substring(0, 4);
        }
		return expDate;
	}

	/**
	 * Returns the PAN length, or 0 when it has fewer than three characters.
	 */
	@Override
	public int getCardPANLength() 
	{
		String pan = getMaskedPAN();
		int panLen = 0;
        if (pan.length() >= 3)
        {
            panLen = pan.length();
        }
		return panLen;
	}

	@Override
	public String getTagValue(String tagList, String tlv) 
	{
		return "";
	}
	
	/**
	 * Prefers the PAN from masked track 2 and falls back to masked track 1 only when track 2
	 * yields nothing but whitespace.
	 */
	private String getMaskedPAN() 
	{
		String pan = getPANFromMaskedTrack2();
		if (pan.trim().length() == 0)
		{
			pan = getPANFromMaskedTrack1();
		}
		return pan;
	}

	/**
	 * The name lies between the first and second '^' of masked track 1: "%B1234^DOE/J^2512..."
	 * gives "DOE/J"; with fewer than two carets the result is "".
	 */
	private String getNameFromMaskedTrack1() 
	{
        String name = "";
        try
        {
        	String track1 = getTrack1Masked();
        	if (track1.length() > 0)
        	{
                int firstCaretIndex = track1.indexOf("^");
                int lastCaretIndex = -1;
                if (firstCaretIndex != -1)
                {
                    lastCaretIndex = track1.indexOf("^", firstCaretIndex + 1);
                }
                if (firstCaretIndex != -1 && lastCaretIndex != -1)
                {
                    name = track1.substring(firstCaretIndex + 1, lastCaretIndex);
                }
            }
        }
        catch (Exception ex)
        {

        }
        return name;
	}

	private String getPANFromMaskedTrack1() 
	{
        String pan = "";
        try
        {
            String track1 = getTrack1Masked();
            if (track1.length() > 0)
            {
                int firstPercentIndex = track1.indexOf("%");
                int firstCaretIndex = track1.indexOf("^");
                if (firstPercentIndex != -1 && firstCaretIndex != -1)
                {
                    // The PAN starts two characters after '%', skipping the character that follows
                    // it, and ends before the first '^': "%B1234^..." gives "1234". If the caret
                    // comes before that start, substring throws and the catch returns "".
                    pan = track1.substring(firstPercentIndex + 2, firstCaretIndex);
                }
            }
        }
        catch (Exception ex)
        {

        }
        return pan;
	}

	private String getPANFromMaskedTrack2() 
	{
        String pan = "";
        try
        {
            String track2 = getTrack2Masked();
            if (track2.length() > 0)
            {
                int firstSemiColonIndex = track2.indexOf(";");
                int firstEqualsIndex = track2.indexOf("=");
                if (firstSemiColonIndex != -1 && firstEqualsIndex != -1)
                {
                    // Text between the first ';' and the first '=': ";1234=2512101..." gives
                    // "1234".
                    pan = track2.substring(firstSemiColonIndex + 1, firstEqualsIndex);
                }
            }
        }
        catch (Exception ex)
        {

        }
        return pan;
	}

	/**
	 * Same track 2 first, track 1 fallback order as getMaskedPAN.
	 */
	private String getAdditionalInfo() 
	{
		String addInfo = getAdditionalInfoFromMaskedTrack2();
		if (addInfo.trim().length() == 0)
		{
			addInfo = getAdditionalInfoFromMaskedTrack1();
		}
		return addInfo;
	}

	private String getAdditionalInfoFromMaskedTrack1() 
	{
        String info = "";
        try
        {
            String track1 = getTrack1Masked();
            if (track1.length() > 0)
            {
                // The third '^'-separated field of masked track 1 begins with the seven characters
                // after the name; a field shorter than seven gives "".
                String[] fields = track1.split("\\^");
                int fieldsLength = (fields != null) ? fields.length : 0;
                if (fieldsLength > 2)
                {
                    if (fields[2].length() >= 7)
                    {
                        info = fields[2].substring(0, 7);
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }
        return info;
	}

	private String getAdditionalInfoFromMaskedTrack2() 
	{
        String info = "";
        try
        {
            String track2 = getTrack2Masked();
            if (track2.length() > 0)
            {
                int equalsIndex = track2.indexOf("=");
                if (equalsIndex != -1)
                {
                    // Takes exactly seven characters after '='; when fewer remain, substring
                    // throws and the catch returns "", so a short track never yields partial info.
                    info = track2.substring(equalsIndex + 1, equalsIndex + 8);
                }
            }
        }
        catch (Exception ex)
        {

        }
        return info;
	}

	/**
	 * Computes a Luhn check digit over the first nLen ASCII digits, writes it at index nStart and
	 * returns the whole array as text through MTParser.getTextString. The digit fills the
	 * shortfall to a multiple of ten, so the byte at nStart must already hold '0' for the result
	 * to pass the check.
	 */
	@SuppressWarnings("unused")
    private String DFM_vFixCheckDigit(byte[] szPAN, int nLen, byte nStart)
    {
        byte nLenByte = (byte) nLen;
        int nLast = nLenByte - 1;
        // Luhn sum: start with the last digit, then double every other digit moving left
        int nSum = (byte) (szPAN[nLast] - 48);
        int nIndex = nLenByte - 2;
        
        while(true)
        {
            // nIndex walks the doubled positions (second to last, then every second one leftwards)
            // and nPos then steps to the undoubled digit just left of it; the loop ends when
            // either reaches index 0.
            int nPos = (byte) nIndex;
            int nDoubled = (byte) ((byte) (szPAN[nPos] - 48) * 2);
            
            // A doubled digit above 9 contributes its digit sum, 1 plus (value - 10), so 7 doubled
            // to 14 adds 5.
            if (nDoubled > 9)
            {
                nSum = (byte) (nSum + 1);
                nDoubled = (byte) (nDoubled - 10);
            }

            nSum = (byte) (nSum + nDoubled);
            
            if (nPos == 0)
                   break;
            
            nPos--;
            nIndex = (byte) nPos;
            nSum = (byte) (nSum + (szPAN[nIndex] - 48));
            
            if (nIndex == 0)
                   break;
            nIndex--;
        } 
    
        // Worked example: "120" with nLen 3 and nStart 2 sums 0, then 2 doubled to 4, then 1, for
        // a total of 5; the check digit is 10 - 5 = 5 and the array becomes "125".
        int nData = (byte) (nSum % 10);

        if (nData != 0)
        {
            nData = (byte) (10 - nData);
            
            // When nStart sits at a doubled position (odd distance from the last digit), the digit
            // must double to the shortfall: an even shortfall is halved, while an odd one adds 9
            // first, so 3 gives (3 + 9) / 2 = 6, which doubles to 12 and contributes 3.
            if ((nLast - nStart) % 2 > 0)
            {
                if (nData % 2 > 0)
                    nData += 9;

                nData = (byte) (nData / 2);
            }
        }

        // A zero result leaves the byte at nStart unchanged; otherwise adding 48 turns the digit
        // into its ASCII character.
        if (nData != 0)
        {
            nData += 48;
            szPAN[nStart] = (byte)nData;
        }

        return MTParser.getTextString(szPAN, 0, szPAN.length);
    }

	@Override
	public String getMACDUKPTKeyInfo() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MAC_DUKPT_KEY_INFO);
				break;

			case FormatM002:
				result = getFieldValue(M002_MAC_DUKPT_KEY_INFO);
				break;
			
			case FormatQ001:
				result = getFieldValue(Q001_MAC_DUKPT_KEY_INFO);
				break;

			case FormatQ002:
				result = getFieldValue(Q002_MAC_DUKPT_KEY_INFO);
				break;
        }
		return result;
	}

	@Override
	public String getMACMessageLength() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MAC_MESSAGE_LENGTH);
				break;

			case FormatM002:
				result = getFieldValue(M002_MAC_MESSAGE_LENGTH);
				break;
			
			case FormatQ001:
				result = getFieldValue(Q001_MAC_MESSAGE_LENGTH);
				break;

			case FormatQ002:
				result = getFieldValue(Q002_MAC_MESSAGE_LENGTH);
				break;
        }
		return result;
	}

	/**
	 * The MAC field is the last of the key and MAC group in M001, M002, Q001 and Q002, at
	 * positions 17, 17, 10 and 8.
	 */
	@Override
	public String getMAC() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MAC);
				break;

			case FormatM002:
				result = getFieldValue(M002_MAC);
				break;
		
			case FormatQ001:
				result = getFieldValue(Q001_MAC);
				break;

			case FormatQ002:
				result = getFieldValue(Q002_MAC);
				break;
		}
		return result;
	}

	/**
	 * Returns the raw first field as received, including an unrecognised code or different letter
	 * case, or "" before any parse.
	 */
	@Override
	public String getMessageID() {
		return m_formatCodeString;
	}

	/**
	 * The SCDE fields exist only in M002, at positions 18 to 20 after the fields it shares with
	 * M001.
	 */
	@Override
	public String getEncryptedSCDE() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM002:
				result = getFieldValue(M002_ENCRYPTED_SCDE);
				break;
        }
		return result;
	}

	@Override
	public String getSCDEDUKPTKeySerialNumber() {
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM002:
				result = getFieldValue(M002_SCDE_DUKPT_KEY_SERIAL_NUMBER);
				break;
        }
		return result;
	}

	@Override
	public String getSCDEDUKPTKeyInfo() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM002:
				result = getFieldValue(M002_SCDE_DUKPT_KEY_INFO);
				break;
		}
		return result;
	}

	/**
	 * The card ID, status and token are read only from Q001 messages.
	 */
	@Override
	public String getQwantumCardID() {
		String result = "";
		switch (m_formatCode)
		{
			case FormatQ001:
				result = getFieldValue(Q001_QWANTUM_CARD_ID);
				break;
		}
		return result;
	}

	@Override
	public String getQwantumStatus() {
        String result = "";
		switch (m_formatCode)
		{
			case FormatQ001:
				result = getFieldValue(Q001_QWANTUM_STATUS);
				break;
        }
		return result;
	}

	@Override
	public String getQwantumToken() {
		String result = "";
		switch (m_formatCode)
		{
			case FormatQ001:
				result = getFieldValue(Q001_QWANTUM_TOKEN);
				break;
        }
		return result;
	}

	@Override
	public String getTokenDUKPTKeySerialNumber() {
        String result = "";
		switch (m_formatCode)
		{

			case FormatQ001:
				result = getFieldValue(Q001_TOKEN_DUKPT_KEY_SERIAL_NUMBER);
				break;
		
			case FormatQ002:
				result = getFieldValue(Q002_TOKEN_DUKPT_KEY_SERIAL_NUMBER);
				break;
		}
		return result;		
	}

	@Override
	public String getTokenDUKPTKeyInfo() {
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatQ001:
				result = getFieldValue(Q001_TOKEN_DUKPT_KEY_INFO);
				break;
		
			case FormatQ002:
				result = getFieldValue(Q002_TOKEN_DUKPT_KEY_INFO);
				break;
		}
		return result;
	}

	/**
	 * Read only from Q002 messages, at position 4.
	 */
	@Override
	public String getEncryptedQwantumDataBuffer() {
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatQ002:
				result = getFieldValue(Q002_ENCRYPTED_QWANTUM_DATA_BUFFER);
				break;
		}
		return result;
	}

	/**
	 * Q003 messages carry only a code and a text after the format code.
	 */
	@Override
	public String getCustomerMessageCode() {
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatQ003:
				result = getFieldValue(Q003_CUSTOMER_MESSAGE_CODE);
				break;
		}
		return result;
	}

	@Override
	public String getCustomerMessageText() {
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatQ003:
				result = getFieldValue(Q003_CUSTOMER_MESSAGE_TEXT);
				break;
		}
		return result;
	}

	@Override
	public String getMSRDUKPTKeySerialNumber() 
	{
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MSR_DUKPT_KEY_SERIAL_NUMBER);
				break;
		
			case FormatM002:
				result = getFieldValue(M002_MSR_DUKPT_KEY_SERIAL_NUMBER);
				break;
		}
		return result;
	}

	@Override
	public String getMSRDUKPTKeyInfo() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MSR_DUKPT_KEY_INFO);
				break;
		
			case FormatM002:
				result = getFieldValue(M002_MSR_DUKPT_KEY_INFO);
				break;
		}
		return result;
	}

	@Override
	public String getMPDUKPTKeySerialNumber() 
	{
		String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MP_DUKPT_KEY_SERIAL_NUMBER);
				break;
		
			case FormatM002:
				result = getFieldValue(M002_MP_DUKPT_KEY_SERIAL_NUMBER);
				break;
		}
		return result;
	}

	@Override
	public String getMPDUKPTKeyInfo() 
	{
        String result = "";
		switch (m_formatCode)
		{
		
			case FormatM001:
				result = getFieldValue(M001_MP_DUKPT_KEY_INFO);
				break;
		
			case FormatM002:
				result = getFieldValue(M002_MP_DUKPT_KEY_INFO);
				break;
		}
		return result;
	}

	/**
	 * These three checks look only at the format code of the last parsed message, so after
	 * clearData all three return false.
	 */
	@Override
	public boolean isQwantumCard() {
		return m_formatCode == FORMATCODE.FormatQ001;
	}

	@Override
	public boolean isQwantumBuffer() {
		return m_formatCode == FORMATCODE.FormatQ002;
	}

	@Override
	public boolean isCustomerMessage() {
		return m_formatCode == FORMATCODE.FormatQ003;
	}
        
    /**
     * Passes this object to MTPayloadBuilder.buildTLVPayload and returns its result unchanged.
     */
    @Override
    public String getTLVPayload()
    {
    	String tlvPayload = MTPayloadBuilder.buildTLVPayload(this);
    	return tlvPayload;
    }
}
