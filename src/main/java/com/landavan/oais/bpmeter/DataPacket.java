/*
 * Builds and parses the framed packets exchanged with the meter: a two-byte head, a length byte,
 * the payload and a trailing CRC8 over all bytes before it. request() frames a one-byte command
 * under REQ_HEAD, and response() frames a two-byte status under RSP_HEAD. TMutual feeds its
 * receive buffer to parseByteBuffer(), which returns one complete packet that starts with
 * RSP_HEAD. capture() copies an inclusive index range.
 */
package com.landavan.oais.bpmeter;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class DataPacket implements Serializable{

	private static final long serialVersionUID = -3516881932256841531L;
	
	public final static int CMD_START = 0xFF&0xC0;
	public final static int CMD_CANCEL = 0xFF&0xC1;
	public final static int CMD_CHECK = 0xFF&0xB0;
	public final static int CMD_DATA = 0xFF&0xCB;
	public final static int CMD_RESULT = 0xFF&0xCC;
	public final static int CMD_SHUTDOWN = 0xFF&0xD0;
	
	public final static byte[] REQ_HEAD = new byte[]{(byte)0xBE,(byte)0xB0};
	public final static byte[] RSP_HEAD = new byte[]{(byte)0xD0,(byte)0xC2};
	public final static byte[] RSP_SUCCESS = new byte[]{(byte)0x00,(byte)0x00};		
	public final static byte[] RSP_UNDEFINED = new byte[]{(byte)0x00,(byte)0xEE};	
	public final static byte[] RSP_UNKNOWN = new byte[]{(byte)0x00,(byte)0xFF};	
	public final static byte[] RSP_BUSY = new byte[]{(byte)0xEE,(byte)0xFF};
	
	//      [ MSGHEAD | LEN | DATA | CRC ]

	public static byte[] request(int tag){
		// Example: request(CMD_START) yields BE B0 01 C0 followed by the CRC of those four bytes,
		// five bytes in all.
		ByteBuffer buf = ByteBuffer.allocate(128);
		buf.put(REQ_HEAD);
		buf.put((byte)0x01);
		buf.put((byte)tag);
		buf.flip();
		byte[] data=new byte[buf.remaining()];
		// Widens the limit again so the CRC is appended at the position just past the copied
		// bytes.
		buf.get(data).limit(buf.capacity());
		buf.put(CRC8.encode(data));
		buf.flip();
		data=new byte[buf.remaining()];
		buf.get(data);

		return data;
	}

	public static byte[] response(byte[] tag){
		ByteBuffer buf = ByteBuffer.allocate(128);
		buf.put(RSP_HEAD);
		// The length byte is fixed at 2, so tag is expected to hold two bytes, giving a six-byte
		// frame.
		buf.put((byte)0x02);
		buf.put(tag);
		buf.flip();
		byte[] data=new byte[buf.remaining()];
		buf.get(data).limit(buf.capacity());
		buf.put(CRC8.encode(data));
		buf.flip();
		data=new byte[buf.remaining()];
		buf.get(data);

		return data;
	}

	public static byte[] parseByteBuffer(ByteBuffer buf){
		byte[] data=null;
		// Expects buf in write mode with its position equal to the number of buffered bytes.
		buf.flip();
		int len=buf.remaining();
		data=new byte[len];
		buf.get(data);

		// Fewer than six bytes cannot hold a full response, so they are put back to wait for more
		// input.
		if(len<6){
			buf.clear();
			buf.put(data);
			return null;
		}
		
		// Example: a length byte of 2 gives 4+2 = 6, for head, length, payload and CRC; the byte
		// is read as signed.
		int dataLen= data[2];
		int packetLen = 4+dataLen;
		
		// A buffer that does not start with RSP_HEAD is discarded entirely.
		if(!beginWith(data,RSP_HEAD)){
			buf.clear();
			return null;
		}
		
		if(len<packetLen){
			buf.clear();
			buf.put(data);
			return null;
		}else if(len==packetLen){
			// The whole frame, head and CRC included, is returned; the CRC is not checked here.
			buf.clear();
			return data;
		}else if(len>packetLen){
			buf.clear();
			buf.put(data,packetLen,len-packetLen);
			return capture(data,0,packetLen-1);
		}

		return null;
	}

	private static boolean beginWith(byte[] data,byte[] rspHead){
		if(data==null||rspHead==null||rspHead.length>data.length){
			return false;
		}
		
		for(int a=0;a<rspHead.length;a++){
			if(rspHead[a]!=data[a]){
				return false;
			}
		}
		
		return true;
	}
	
	public static byte[] capture(byte[] data,int from,int to){
		byte[] tmp=null;
		// from and to are both inclusive, so capture(d,2,4) returns the three bytes d[2], d[3] and
		// d[4].
		int len = to-from+1;
		
		tmp=new byte[len];
		int index=0;
		for(int a=0;a<data.length;a++){
			if(a>=from&&a<=to){
				tmp[index++]=data[a];
			}
		}
		
		return tmp;
	}
}
