/*
 * Turns print calls into ESC/POS bytes for a 58 mm receipt printer and writes them to the given
 * stream. Text is encoded with the constructor's charset, and the encoded byte count is taken as
 * its width in columns. The two- and three-column layouts use that width to pad a 32-column line
 * with spaces. Each write through write() or printText is flushed.
 */
package com.quaderio.waimai.utils;

import java.io.IOException;
import java.io.OutputStream;

// 58mm 小票打印机的 ESC/POS 指令
public class PrintUtil {

    // 一行可打印的列数，双字节字符占两列
    private static final int LINE_WIDTH = 32;

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private OutputStream outputStream;
    private String charset;

    public PrintUtil(OutputStream outputStream, String charset) {
        this.outputStream = outputStream;
        this.charset = charset;
    }

    // 初始化打印机
    public void initPrinter() throws IOException {
        write(ESC, '@');
    }

    public void printText(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
        outputStream.flush();
    }

    // 对齐方式：0 左对齐，1 居中，2 右对齐
    public void printAlignment(int pos) throws IOException {
        write(ESC, 'a', pos);
    }

    // 倍高字体
    public void printMiddleText(String text) throws IOException {
        printSizedText(text, 0x01);
    }

    // 倍宽倍高字体
    public void printLargeText(String text) throws IOException {
        printSizedText(text, 0x11);
    }

    // 左右两列：左边文字靠左，右边文字靠右
    public void printTwoColumn(String leftText, String rightText) throws IOException {
        // Example in GBK: "合计" is 4 columns and "12.00" is 5, so 32 - 9 = 23 spaces. If the texts
        // fill the line, one space still separates them and the line exceeds 32 columns.
        int spaces = Math.max(LINE_WIDTH - width(leftText) - width(rightText), 1);
        printText(leftText + spaces(spaces) + rightText + "\n");
    }

    // 三列：左边文字靠左，中间文字居中，右边文字靠右
    public void printThreeColumn(String leftText, String middleText, String rightText) throws IOException {
        int leftWidth = width(leftText);
        int middleWidth = width(middleText);
        // The middle text starts at column (32 - middle) / 2. For "可乐", "x2" and "6.00" that is
        // column 15, giving 15 - 4 = 11 spaces on the left and 32 - 4 - 11 - 2 - 4 = 11 on the
        // right.
        int leftSpaces = Math.max((LINE_WIDTH - middleWidth) / 2 - leftWidth, 1);
        int rightSpaces = Math.max(LINE_WIDTH - leftWidth - leftSpaces - middleWidth - width(rightText), 1);
        printText(leftText + spaces(leftSpaces) + middleText + spaces(rightSpaces) + rightText + "\n");
    }

    // 打印并走纸 size 行
    public void printLine(int size) throws IOException {
        write(ESC, 'd', size);
    }

    // 用打印机自带的二维码指令打印
    public void printQRCode(String text) throws IOException {
        byte[] data = text.getBytes(charset);
        // The length counts the data plus three bytes and is sent low byte first: 300 bytes give
        // 303 = 47 + 1 * 256.
        int length = data.length + 3;
        write(GS, '(', 'k', 4, 0, 49, 65, 50, 0);          // 模型 2
        write(GS, '(', 'k', 3, 0, 49, 67, 8);              // 模块大小
        write(GS, '(', 'k', 3, 0, 49, 69, 49);             // 纠错等级 M
        write(GS, '(', 'k', length % 256, length / 256, 49, 80, 48);
        outputStream.write(data);
        write(GS, '(', 'k', 3, 0, 49, 81, 48);             // 打印
    }

    private void printSizedText(String text, int size) throws IOException {
        write(GS, '!', size);
        printText(text);
        write(GS, '!', 0);
    }

    // 文字在打印机上占的列数
    private int width(String text) throws IOException {
        return text.getBytes(charset).length;
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

    private void write(int... command) throws IOException {
        for (int b : command) {
            // OutputStream.write(int) sends only the low 8 bits, so each char or int argument
            // becomes one byte.
            outputStream.write(b);
        }
        outputStream.flush();
    }
}
