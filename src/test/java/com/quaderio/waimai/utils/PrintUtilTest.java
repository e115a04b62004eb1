/*
 * Checks PrintUtil's GBK column layout and QR length bytes by printing into a byte array and
 * reading it back.
 */
package com.quaderio.waimai.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// 58mm 小票的排版规则：一行 32 列，GBK 双字节字符占两列
public class PrintUtilTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintUtil printUtil = new PrintUtil(out, "GBK");

    private String printed() throws Exception {
        return out.toString("GBK");
    }

    @Test
    public void columnsCountWideCharactersAsTwoAndKeepOneSpaceWhenTextIsTooLong() throws Exception {
        // 15 wide characters take 30 columns, and "128.00" adds 6 for 36, which is over 32. Only
        // the minimum single space goes between them.
        printUtil.printTwoColumn("宫保鸡丁盖饭加大份加辣不要葱花", "128.00");
        assertEquals("宫保鸡丁盖饭加大份加辣不要葱花 128.00\n", printed());

        out.reset();
        // The left text is 18 columns, so (32 - 2) / 2 - 18 is negative and is raised to 1. The
        // right padding is 32 - 18 - 1 - 2 - 5 = 6.
        printUtil.printThreeColumn("宫保鸡丁盖饭加大份", "x1", "28.00");
        assertEquals("宫保鸡丁盖饭加大份 x1" + " ".repeat(6) + "28.00\n", printed());
    }

    @Test
    public void qrCodeStoresDataLengthLowByteFirst() throws Exception {
        char[] data = new char[300];
        Arrays.fill(data, 'a');
        printUtil.printQRCode(new String(data));
        byte[] sent = out.toByteArray();
        // 存储指令 GS ( k pL pH 49 80 48，pL + pH * 256 = 数据长度 + 3
        assertArrayEquals(new byte[] {0x1D, '(', 'k', 47, 1, 49, 80, 48}, Arrays.copyOfRange(sent, 25, 33));
        assertEquals(33 + 300 + 8, sent.length);
    }
}
