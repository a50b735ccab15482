/*
 * Turns one XHTML chapter page into a PageInfo of text, image and table entries, and turns a CSS
 * file into style maps keyed by selector. html2Str walks the matching tags in document order and
 * gives each entry a paragraph number equal to its index in PageInfo.infos. It adds null slots so
 * that table cells also get numbers, and it stores the links inside a paragraph as character
 * ranges of the extracted text. cssParse and toDBC work on their own, and no method keeps state
 * between calls.
 */
package com.lorrazo.cclebook.reader.data;

import android.graphics.Color;

import com.steadystate.css.parser.CSSOMParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.TextExtractingVisitor;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

public class HtmlParser {

    /**
     * Maps full-width forms to ASCII in a copy of the input. The ideographic space U+3000 (12288)
     * becomes a normal space, and U+FF01..U+FF5E (65281..65374) are shifted down by 65248 to
     * 33..126, so 65345 ('ａ') becomes 97 ('a'). Every other character, including U+FF00 and
     * U+FF5F, is left unchanged.
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * Returns null if any step throws; otherwise infos holds at least one entry, and each entry's
     * paragraph field equals its list index.
     */
    public static PageInfo html2Str(String html) {
        PageInfo pageInfo = new PageInfo();
        ArrayList<ContentInfo> infos = new ArrayList<ContentInfo>();
        try {
            Parser parser = Parser.createParser(html, "utf-8");
            // Only these tag names are collected. Matches nested inside other matches, such as a p
            // inside a td, also appear in the result, so the branches below must skip what the
            // table branch already consumed.
            NodeFilter[] filters = new NodeFilter[]{
                    new TagNameFilter("p"),
                    new TagNameFilter("img"),
                    new TagNameFilter("h1"),
                    new TagNameFilter("h2"),
                    new TagNameFilter("h3"),
                    new TagNameFilter("link"),
                    new TagNameFilter("table")
            };
            NodeFilter filter = new OrFilter(filters);
            NodeList list = parser.parse(filter);
            // p is the next paragraph number. It advances once for every entry or null placeholder
            // added to infos, which keeps it equal to infos.size().
            int p = 0;
            for (int i = 0; i < list.size(); i++) {
                Node node = list.elementAt(i);
                if (node instanceof ImageTag) {
                    ImageInfo info = new ImageInfo();
                    info.imagePath = ((ImageTag) node).getAttribute("src");
                    info.id = ((ImageTag) node).getAttribute("id");
                    info.paragraph = p;
                    infos.add(info);
                    p++;
                } else if (node instanceof TableTag) {
                    // The table itself takes the slot at p; its cells live inside it rather than
                    // as separate entries.
                    TableInfo info = new TableInfo();
                    info.paragraph = p;
                    infos.add(info);
                    p++;

                    NodeList tableChildren = node.getChildren();
                    for (int j = 0; j < tableChildren.size(); j++) {
                        if (tableChildren.elementAt(j) instanceof TableRow) {
                            // One list per table row. A cell with no p child adds nothing, so a
                            // row can hold fewer TextInfo objects than it has cells.
                            ArrayList<TextInfo> txInfos = new ArrayList<TextInfo>();
                            NodeList rowChildren = tableChildren.elementAt(j).getChildren();
                            for (int k = 0; k < rowChildren.size(); k++) {
                                if (rowChildren.elementAt(k) instanceof TableColumn) {
                                    NodeList cellChildren = rowChildren.elementAt(k).getChildren();
                                    TextInfo txInfo = null;
                                    if (cellChildren != null) {
                                        for (int n = 0; n < cellChildren.size(); n++) {
                                            if (cellChildren.elementAt(n) instanceof ParagraphTag) {
                                                if (txInfo == null) {
                                                    txInfo = new TextInfo();
                                                    txInfo.content = "";
                                                }
                                                // Each p in the cell is re-parsed on its own to get
                                                // plain text. The texts are joined trimmed, each
                                                // followed by a newline, so a cell with paragraphs
                                                // "A" and "B" gets "A\nB\n".
                                                Parser body_parser = new Parser(cellChildren.elementAt(n).toHtml());
                                                TextExtractingVisitor visitor = new TextExtractingVisitor();
                                                body_parser.visitAllNodesWith(visitor);
                                                txInfo.content += visitor.getExtractedText().trim() + "\n";
                                                txInfo.content = txInfo.content.replaceAll("&apos;", "'");
                                            }
                                        }
                                    }
                                    if (txInfo != null) {
                                        txInfos.add(txInfo);
                                        // 表格本身已占一个段落位置，首个单元格不再另占
                                        if (!info.textInfosList.isEmpty() || txInfos.size() > 1) {
                                            // A 2x2 table with text in all four cells therefore
                                            // uses four slots: the TableInfo at p plus three null
                                            // placeholders.
                                            infos.add(null);
                                            p++;
                                        }
                                    }
                                }
                            }
                            // Rows are added even when empty, and once any row is in the list,
                            // every later cell with text in the table takes its own slot.
                            info.textInfosList.add(txInfos);
                        }
                    }

                } else if (node instanceof ParagraphTag && !(node.getParent() instanceof TableColumn)) {
                    // Only reached for a p whose direct parent is not a table cell; the ones
                    // inside cells already belong to a TableInfo.
                    ParagraphTag ptag = (ParagraphTag) node;
                    TextInfo info = new TextInfo();
                    info.id = ptag.getAttribute("id");
                    info.cssId = ptag.getAttribute("class");
                    Parser body_parser = new Parser(node.toHtml());
                    TextExtractingVisitor visitor = new TextExtractingVisitor();
                    body_parser.visitAllNodesWith(visitor);
                    info.content = visitor.getExtractedText();
                    info.content = info.content.replaceAll("&apos;", "'");
                    info.paragraph = p;

                    NodeList alist = new NodeList();
                    ((ParagraphTag) node).collectInto(alist, new TagNameFilter("a"));
                    for (int t = 0; t < alist.size(); t++) {
                        LinkTag lt = (LinkTag) alist.elementAt(t);
                        // The start offset s is the length of the text extracted from the
                        // paragraph's HTML up to the link tag, with the same &apos; replacement as
                        // content so the offsets line up; e adds the link text's length. For
                        // example, for <p>See <a href="#n">here</a></p> the prefix "<p>See "
                        // yields "See ", giving s=4 and e=8.
                        Parser pt = new Parser(node.toHtml().substring(0, lt.getStartPosition() - node.getStartPosition()));
                        TextExtractingVisitor vt = new TextExtractingVisitor();
                        pt.visitAllNodesWith(vt);
                        int s = vt.getExtractedText().replaceAll("&apos;", "'").length();
                        int e = s + lt.getLinkText().length();
                        info.addLinkInfo(lt.getAttribute("id"), s, e, lt.getAttribute("href"));
                    }

                    infos.add(info);
                    p++;
                } else if (node instanceof HeadingTag) {
                    // Headings (h1 to h3) become TextInfo entries like paragraphs, but they carry
                    // no class and no link ranges.
                    TextInfo info = new TextInfo();
                    info.id = ((HeadingTag) node).getAttribute("id");
                    Parser body_parser = new Parser(node.toHtml());
                    TextExtractingVisitor visitor = new TextExtractingVisitor();
                    body_parser.visitAllNodesWith(visitor);
                    info.content = visitor.getExtractedText();
                    info.content = info.content.replaceAll("&apos;", "'");
                    info.paragraph = p;
                    infos.add(info);
                    p++;
                } else if (node instanceof TagNode && node.getParent() instanceof HeadTag) {
                    // Only link elements can reach here, since the earlier branches take the other
                    // collected tags. A link under head sets the page path instead of adding an
                    // entry, so p does not advance. A leading ".." is cut, so "../Styles/a.css"
                    // becomes "/Styles/a.css", and with several such links the last one wins.
                    TagNode tagNode = (TagNode) node;
                    String path = tagNode.getAttribute("href");
                    if (path.startsWith("..")) {
                        path = path.substring(2);
                    }
                    pageInfo.path = path;
                }
            }
            // infos is the same list object, so the placeholder added below still appears in
            // pageInfo.infos.
            pageInfo.infos = infos;
            if (pageInfo.infos.size() == 0) {
                // A page with nothing collected gets one ImageInfo with the path "unkown", so
                // infos is never empty.
                ImageInfo info = new ImageInfo();
                info.imagePath = "unkown";
                infos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the partial result and returns null for the whole page.
            pageInfo = null;
        }
        return pageInfo;
    }

    /**
     * 解析css内容
     *
     * @param path css文件路径
     */
    public static HashMap<String, HashMap<String, Object>> cssParse(String path) {
        String s = "file:///" + path;
        HashMap<String, HashMap<String, Object>> mapParent = new HashMap<String, HashMap<String, Object>>();
        CSSOMParser cssparser = new CSSOMParser();
        CSSStyleSheet css = null;
        try {
            // A parse failure is only printed, and the method then returns an empty map.
            css = cssparser.parseStyleSheet(new InputSource(s), null, null);
        } catch (Exception e) {
            System.out.println("解析css文件异常:" + e);
        }
        if (css != null) {
            CSSRuleList cssrules = css.getCssRules();
            for (int i = 0; i < cssrules.getLength(); i++) {
                CSSRule rule = cssrules.item(i);
                if (rule instanceof CSSStyleRule) {
                    CSSStyleRule cssrule = (CSSStyleRule) rule;
                    System.out.println("cssrule.getCssText:" + cssrule.getCssText());
                    System.out.println("cssrule.getSelectorText:" + cssrule.getSelectorText());
                    // Rules are keyed by their full selector text, so a grouped selector stays one
                    // key. Rules with the same selector share one map, and later declarations
                    // overwrite earlier ones.
                    String key = cssrule.getSelectorText();
                    HashMap<String, Object> map = mapParent.get(key);
                    if (map == null) {
                        map = new HashMap<String, Object>();
                        mapParent.put(key, map);
                    }
                    CSSStyleDeclaration styles = cssrule.getStyle();
                    int n = styles.getLength();
                    String v;
                    for (int j = 0; j < n; j++) {
                        v = styles.getPropertyValue(styles.item(j));
                        // Spaces are removed and the numbers between the parentheses are split on
                        // commas. For example, "rgb(255, 0, 0)" becomes "255,0,0" and is stored as
                        // Color.rgb(255, 0, 0), an Integer; any other value is stored as its
                        // string.
                        if (v.startsWith("rgb(") || v.startsWith("argb(")) {
                            v = v.replaceAll(" ", "");
                            String[] cs = v.substring(v.indexOf("(") + 1, v.indexOf(")")).split(",");
                            if (cs != null) {
                                if (cs.length == 3) {
                                    // Each component must be a plain integer, or Integer.parseInt
                                    // throws out of this method, since this loop is outside the
                                    // try.
                                    map.put(styles.item(j), Color.rgb(Integer.parseInt(cs[0]), Integer.parseInt(cs[1]), Integer.parseInt(cs[2])));
                                }
                                if (cs.length == 4) {
                                    // With four components the first one is taken as alpha, in the
                                    // same order as Color.argb's parameters.
                                    map.put(styles.item(j), Color.argb(Integer.parseInt(cs[0]), Integer.parseInt(cs[1]), Integer.parseInt(cs[2]), Integer.parseInt(cs[3])));
                                }
                            }
                        } else {
                            map.put(styles.item(j), v);
                        }
                    }
                } else if (rule instanceof CSSImportRule) {
                    // @import rules are only printed; the imported sheet is not read, so its rules
                    // are missing from the result.
                    CSSImportRule cssrule = (CSSImportRule) rule;
                    System.out.println(cssrule.getHref());
                }
            }
        }
        return mapParent;
    }

}
