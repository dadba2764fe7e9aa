/*
 * Computes an 8-bit CRC bit by bit, shifting right (least significant bit first) from an initial
 * value of 0 with no final XOR, and DataPacket appends it to every frame; the overloads default
 * the polynomial to 0x8C.
 */
package com.landavan.oais.bpmeter;

public class CRC8 {
        
        public static byte encode(byte[] buf, int ofs, int len, int polynomial) {
                // Only the low 8 bits of the polynomial are used, and 0 selects 0x8C.
                int poly = polynomial == 0 ? 0x8C : (polynomial & 0xFF);
                int crc = 0;

                for (int i = ofs; i < ofs + len; i++) {
                        crc ^= (buf[i] & 0xFF);

                        // Example with poly 0x8C over the single byte 0x01: the eight shifts give
                        // 8C, 46, 23, 9D, C2, 61, BC, 5E, so the result is 0x5E.
                        for (int j = 0; j < 8; j++) {
                                if ((crc & 0x01) != 0) {
                                        crc = (crc >> 1) ^ poly;
                                } else {
                                        crc = (crc >> 1);
                                }

                        }
                }
                return (byte) crc;
        }


         /**
* Encode with the given poly, 0 selects 0x8C
*/
        public static final byte encode(byte[] buffer, int polynomial){
                return encode(buffer, 0, buffer.length, polynomial);
        }

/**
* Encode with poly 0x8C
*/
        public static byte encode(byte[] buffer, int ofs, int len){
                return encode(buffer, ofs, len, 0);
        }

/**
* Encode with poly 0x8C
*/
        public static final byte encode(byte[] buffer){
                return encode(buffer, 0);
        }
}
