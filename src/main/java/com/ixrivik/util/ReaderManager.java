/*
 * Wraps raw byte arrays from an ISO-DEP NFC card and reads the card's transaction log. Tag sends
 * commands through IsoDep, and each reply becomes a Response whose last two bytes are the status
 * word. readLog gathers record payloads until a read is rejected or MAX_LOG is reached, and
 * parseLog turns them into CardHistory entries with two integer fields, a formatted date and a
 * description. connect is needed before any command and close afterwards, as with any IsoDep use.
 */
package com.ixrivik.util;

import android.nfc.tech.IsoDep;

import com.ixrivik.objects.CardHistory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import util.ConvertUtil;

public class ReaderManager {
    /**
     * The cast makes this a negative short; getSw12 casts the same way, so the two compare equal
     * for a 90 00 reply.
     */
    public static final short SW_NO_ERROR = (short)0x9000;


    public static final byte[] EMPTY = {0x00};
    protected static final byte TRANS_CSU = 0x06;
    protected static final byte TRANS_CSU_CPX = 0x09;

    protected static int MAX_LOG = 10;

    protected byte[] data;

    /**
     * Null becomes a one-byte zero array, so size and toString never see null.
     */
    protected ReaderManager(byte[] bytes) {
        data = (bytes == null ? EMPTY : bytes);
    }

    public int size() {
        return this.data.length;
    }

    public byte[] getBytes() {
        return this.data;
    }

    @Override
    public String toString() {
        return ConvertUtil.toHexString(this.data, 0, this.data.length);
    }


    /**
     * Each byte becomes two uppercase hex digits, then a space is inserted every four digits
     * counting from the right. Example: {0x04, 0xA1, 0x2B} gives "04A12B", and the single insert
     * at index 2 gives "04 A12B".
     */
    public static String getNumberCard(byte[] bytes) {
        String num = "";
        for (byte a : bytes) {
            num += decimal2hex(a & 0xFF);
        }
        StringBuilder card = new StringBuilder(num);
        for (int i = card.length() - 4; i > 0; i -= 4) {
            card.insert(i, " ");
        }
        return card.toString();
    }

    /**
     * Repeated division by 16 yields digits from least significant upward; zero or negative input
     * returns "00", and one digit is padded. Example: 171 gives remainder 11 ('B') then 10 ('A'),
     * so "AB"; 5 gives "05".
     */
    public static String decimal2hex(int d) {
        String digits = "0123456789ABCDEF";
        if (d <= 0)
            return "00";
        int base = 16;
        String hex = "";
        while (d > 0) {
            int digit = d % base;
            hex = digits.charAt(digit) + hex;
            d = d / base;
        }
        if (hex.length() == 1)
            hex = "0" + hex;
        return hex;
    }


    public static final class Tag {
        private final IsoDep nfcTag;
        private ID id;

        public Tag(IsoDep tag) {
            nfcTag = tag;
            id = new ID(tag.getTag().getId());
        }

        public ID getID() {
            return this.id;
        }

        /**
         * Builds a fixed 14-byte table from constants and XOR masks on every call. readLog uses
         * bytes 0, 8, 9 and 10 of it when building each command.
         */
        public static byte[] getBytes() {
            byte[] respuesta = {0x00, (byte) 0xEA, 0x1F, 0x02, 0x01, (byte) 0x80, 0x7C, 0x07, (byte) 0xD5, 0x28, 0x35, (byte) 0xC8, (byte) 0xD6, 0x6A};
            respuesta[1] ^= 0x3E;
            respuesta[2] ^= 0x0F;
            respuesta[3] ^= 0x01;
            respuesta[5] ^= 0x10;
            respuesta[6] ^= 0x30;
            respuesta[7] ^= 0x03;
            respuesta[8] ^= 0x67;
            respuesta[9] ^= 0x0C;
            respuesta[10] ^= 0x1B;
            respuesta[11] ^= 0x78;
            respuesta[12] ^= 0x50;
            respuesta[13] ^= 0x0C;
            return respuesta;
        }

        public Response readRecord(byte[] command) throws IOException {
            return new Response(transceive(command));
        }

        /**
         * Sends a SELECT by name: bytes 00 A4 04 00, then the name length, the name, and a
         * trailing 00, which is why the buffer is six bytes longer than the name.
         */
        public Response selectByName(byte... name) throws IOException {
            ByteBuffer buff = ByteBuffer.allocate(name.length + 6);
            buff.put((byte) 0x00).put((byte) 0xA4).put((byte) 0x04).put((byte) 0x00).put((byte) name.length).put(name).put((byte) 0x00);
            return new Response(transceive(buff.array()));
        }

        /**
         * The record index goes in the third command byte and runs from 1 to MAX_LOG. Reading
         * stops at the first reply addLog rejects, so a card with four records yields four entries
         * after a fifth read fails.
         */
        public ArrayList<byte[]> readLog() throws IOException {
            ArrayList<byte[]> lista = new ArrayList<byte[]>(MAX_LOG);
            boolean isOkey = true;

            int index = 0x01;
            while (isOkey && index <= MAX_LOG) {
                byte[] command = {getBytes()[0], getBytes()[8], (byte) index, getBytes()[9], getBytes()[10]};
                Response response = readRecord(command);
                isOkey = addLog(response, lista);
                index++;
            }

            return lista;
        }


        /**
         * Keeps only replies with status 90 00 whose payload is at least 23 bytes;
         * Response.getBytes has already removed the status word.
         */
        protected boolean addLog(Response res, ArrayList<byte[]> lista) {
            boolean isOkey = false;
            if (res.isOkey()) {
                byte[] bytes = res.getBytes();
                if (bytes.length >= 23) {
                    isOkey = true;
                    lista.add(bytes);
                }
            }
            return isOkey;
        }

        /**
         * Records shorter than 33 bytes are skipped because the date uses bytes 26 to 32. fm is
         * read as a four-byte int from offset 2 and tm from offset 10, and a negative fm produces
         * no entry. Bytes 29, 28, then 26 and 27 together, then 30 to 32 are printed as two-digit
         * hex. When fm is positive, type byte 1 also checks byte 16; when fm is zero it does not.
         */
        public ArrayList<CardHistory> parseLog(ArrayList<byte[]>... logs) {
            ArrayList<CardHistory> list = new ArrayList<CardHistory>();
            for (ArrayList<byte[]> log : logs) {
                if (log != null) {
                    for (byte[] bytes : log) {
                        if (bytes == null || bytes.length < 33)
                            continue;
                        int fm,tm;
                        String fecha,des;

                        fm = ConvertUtil.toInt(bytes,2,4);
                        if(fm>0)
                        {
                            tm = ConvertUtil.toInt(bytes,10,4);
                            fecha = String.format("%02X/%02X/%02X%02X %02X:%02X:%02X",
                                    bytes[29],bytes[28],bytes[26],bytes[27],
                                    bytes[30],bytes[31],bytes[32]);
                            des = "No disponible";
                            if(bytes[0]==0x01){
                                if(bytes[16]==0x01)
                                    des = "Pago Deuda";
                                else
                                    des = "Pago Pasaje";
                            }else if(bytes[0]==0x02)
                                des = "Recarga";

                            list.add(new CardHistory(fm,tm,fecha,des));
                        }
                        else if(fm==0)
                        {
                            tm = ConvertUtil.toInt(bytes,10,4);
                            fecha = String.format("%02X/%02X/%02X%02X %02X:%02X:%02X",
                                    bytes[29],bytes[28],bytes[26],bytes[27],
                                    bytes[30],bytes[31],bytes[32]);
                            des = "No disponible";
                            if(bytes[0]==0x01)
                                des = "Pago Pasaje";
                            else if(bytes[0]==0x02)
                                des = "Recarga";
                            list.add(new CardHistory(fm,tm,fecha,des));
                        }
                    }
                }
            }
            return list;
        }


        /**
         * Exceptions are swallowed here and in close, so a failed connect only shows up as errors
         * on later transceive calls.
         */
        public void connect() {
            try {
                nfcTag.connect();
            } catch (Exception e) {
            }
        }

        public void close() {
            try {
                nfcTag.close();
            } catch (Exception e) {
            }
        }
        /**
         * A card taken away (IOException) is thrown on, so the read ends as failed; any other
         * exception maps to Response.ERROR, a status other than 0x9000.
         */
        public byte[] transceive(byte[] command) throws IOException {
            byte[] respuesta;
            try {
                respuesta = nfcTag.transceive(command);
            } catch (RuntimeException ignore) {
                respuesta = Response.ERROR;
            }
            return respuesta;
        }


    }

    /**
     * Replies that are null or shorter than two bytes are replaced with ERROR, so getSw12 always
     * has two bytes to read.
     */
    public static final class Response extends ReaderManager {
        /**
         * Hides the parent's one-zero-byte EMPTY with a zero-length array, returned for payloads
         * of failed replies.
         */
        public static final byte[] EMPTY = new byte[]{};
        public static final byte[] ERROR = {0x6F, 0x00};

        public Response(byte[] bytes) {
            super(bytes == null || bytes.length < 2 ? ERROR : bytes);
        }

        /**
         * The last byte is masked against sign extension; the sign-extended high byte is harmless
         * because the short cast keeps only the low 16 bits.
         */
        public short getSw12() {
            int i = data.length;
            return (short) ((data[i - 2] << 8) | (data[i - 1] & 0xFF));
        }

        public boolean isOkey() {
            return equalsSw12(SW_NO_ERROR);
        }

        public boolean equalsSw12(short sw12) {
            return getSw12() == sw12;
        }

        @Override
        public int size() {
            return data.length - 2;
        }

        /**
         * A 25-byte reply ending 90 00 gives a 23-byte copy; any other status gives the empty
         * array.
         */
        @Override
        public byte[] getBytes() {
            return (isOkey() ? Arrays.copyOfRange(data, 0, size()) : EMPTY);
        }
    }


    public static final class ID extends ReaderManager {
        public ID(byte[] bytes) {
            super(bytes);
        }
    }

}
