/*
 * One table-of-contents entry; readCatalog fills only title and src.
 */
package com.lorrazo.cclebook.reader.data;

public class ReaderCatalog {
    public String title;//目录名称
    public String src;//文件路径
    public int pageCount;//该章节占页数
}
