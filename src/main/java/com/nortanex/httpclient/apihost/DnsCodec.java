/*
 * Builds minimal DNS query packets and reads TXT and A answers from raw DNS responses. buildQuery
 * writes a single-question query, and the parsers walk the header, question and answer sections by
 * byte offset. skipName and readUnsignedShort move that offset forward and throw
 * IllegalArgumentException on truncated data. Parsers report the response code along with the
 * records, leaving the caller to decide what a non-zero code means.
 */
package com.nortanex.httpclient.apihost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DNS 报文构造与解析工具（纯算法，无 IO、无 Android 依赖）。
 */
final class DnsCodec {

    /**
     * A 记录解析结果。
     */
    static final class DnsARecords {
        /**
         * rcode is the low four bits of the fourth header byte; 0 means no error.
         */
        final int rcode;
        final List<String> addresses;
        /**
         * Smallest TTL in seconds among the A records kept, or 0 when there are none.
         */
        final long ttl;

        DnsARecords(int rcode, List<String> addresses, long ttl) {
            this.rcode = rcode;
            this.addresses = addresses;
            this.ttl = ttl;
        }
    }

    static final class DnsTxtRecords {
        final int rcode;
        /**
         * One string per TXT record, with that record's character-strings joined without a
         * separator.
         */
        final List<String> texts;

        DnsTxtRecords(int rcode, List<String> texts) {
            this.rcode = rcode;
            this.texts = texts;
        }
    }

    /**
     * Returns the offset just past a name. A length byte with both top bits set starts a two-byte
     * compression pointer, which ends the name without being followed. Running off the end throws.
     */
    private static int skipName(byte[] data, int offset) {
        int pos = offset;
        while (pos < data.length) {
            int len = data[pos] & 0xFF;
            if (len == 0) {
                return pos + 1;
            }
            if ((len & 0xC0) == 0xC0) {
                return pos + 2;
            }
            pos += len + 1;
        }
        throw new IllegalArgumentException("bad name");
    }

    /**
     * Reads a big-endian 16-bit value; both bytes must lie inside the array, or
     * IllegalArgumentException("truncated") is thrown.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        if (offset + 1 >= data.length) {
            throw new IllegalArgumentException("truncated");
        }
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    static DnsTxtRecords parseTxtRecords(byte[] data) {
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("short dns message");
        }
        int rcode = data[3] & 0x0F;
        int questionCount = readUnsignedShort(data, 4);
        int answerCount = readUnsignedShort(data, 6);
        int offset = 12;
        for (int i = 0; i < questionCount; i++) {
            offset = skipName(data, offset);
            // Each question is a name followed by 2 bytes of QTYPE and 2 bytes of QCLASS.
            offset += 4;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < answerCount; i++) {
            offset = skipName(data, offset);
            int type = readUnsignedShort(data, offset);
            // An answer header after its name is TYPE(2), CLASS(2), TTL(4), RDLENGTH(2), which
            // puts RDLENGTH at +8 and the data at +10.
            int rdLength = readUnsignedShort(data, offset + 8);
            offset += 10;
            if (offset + rdLength > data.length) {
                throw new IllegalArgumentException("truncated rdata");
            }
            // Only type 16 (TXT) is read; other records, such as CNAMEs in the chain, are skipped
            // using their RDLENGTH.
            if (type == 16) {
                java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream(rdLength);
                int rdPos = offset;
                int rdEnd = offset + rdLength;
                // TXT data is a series of length-prefixed strings, such as 05 'hello' 05 'world',
                // which becomes "helloworld"; a length running past the record throws.
                while (rdPos < rdEnd) {
                    int strLength = data[rdPos] & 0xFF;
                    rdPos++;
                    if (rdPos + strLength > rdEnd) {
                        throw new IllegalArgumentException("bad txt string");
                    }
                    text.write(data, rdPos, strLength);
                    rdPos += strLength;
                }
                texts.add(new String(text.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }
            offset += rdLength;
        }
        return new DnsTxtRecords(rcode, texts);
    }

    /**
     * 解析 A 查询响应，返回 IPv4 列表与最小 TTL（秒）。
     */
    static DnsARecords parseARecords(byte[] data) {
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("short dns message");
        }
        int rcode = data[3] & 0x0F;
        int qdCount = readUnsignedShort(data, 4);
        int anCount = readUnsignedShort(data, 6);
        int position = 12;
        for (int i = 0; i < qdCount; i++) {
            position = skipName(data, position) + 4;
        }
        List<String> addresses = new ArrayList<>();
        long minTtl = Long.MAX_VALUE;
        for (int i = 0; i < anCount; i++) {
            position = skipName(data, position);
            int type = readUnsignedShort(data, position);
            // The 32-bit TTL is assembled into a long from two unsigned shorts, so large values
            // stay positive: bytes 00 00 0E 10 give 3600.
            long ttl = ((long) readUnsignedShort(data, position + 4) << 16)
                    | readUnsignedShort(data, position + 6);
            int rdLength = readUnsignedShort(data, position + 8);
            position += 10;
            if (position + rdLength > data.length) {
                throw new IllegalArgumentException("truncated rdata");
            }
            // Only IN-style A data of exactly 4 bytes is used; the class field is not checked.
            if (type == 1 && rdLength == 4) {
                String ip = (data[position] & 0xFF) + "." + (data[position + 1] & 0xFF) + "."
                        + (data[position + 2] & 0xFF) + "." + (data[position + 3] & 0xFF);
                if (!addresses.contains(ip)) {
                    addresses.add(ip);
                }
                // The TTL of a duplicate address still takes part in the minimum.
                minTtl = Math.min(minTtl, ttl);
            }
            position += rdLength;
        }
        // The Long.MAX_VALUE seed is replaced by 0 when no A record was found.
        return new DnsARecords(rcode, addresses, addresses.isEmpty() ? 0 : minTtl);
    }

    // 默认构造 TXT（QTYPE=16）查询。
    static byte[] buildTxtQuery(String domain) {
        return buildQuery(domain, 16);
    }

    // 最小 DNS 查询报文：header(12) + QNAME + QTYPE + QCLASS(IN)。
    static byte[] buildQuery(String domain, int qtype) {
        // Example: "example.com." is encoded as 07 'example' 03 'com' 00 after the 12-byte header,
        // followed by QTYPE and QCLASS 00 01.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(64);
        byte[] header = new byte[]{
                0x00, 0x00,          // ID=0
                0x01, 0x00,          // 标志：RD=1
                0x00, 0x01,          // QDCOUNT=1
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00 // AN/NS/ARCOUNT=0
        };
        out.write(header, 0, header.length);
        // The domain is trimmed, lowercased and stripped of trailing dots before being split into
        // labels.
        for (String label : ApiHostCodec.stripTrailingDots(domain).split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            // An empty label, as in an empty domain or "a..b", or a label longer than 63 bytes,
            // makes the query fail instead of producing a malformed name.
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("bad qname " + domain);
            }
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        // The zero byte is the root label that ends QNAME; QTYPE follows in big-endian order.
        out.write(0x00);
        out.write((qtype >> 8) & 0xFF);
        out.write(qtype & 0xFF);
        out.write(0x00);
        out.write(0x01);             // QCLASS=IN
        return out.toByteArray();
    }

}
