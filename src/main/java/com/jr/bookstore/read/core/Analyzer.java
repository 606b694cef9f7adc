/*
 * Turns an XHTML chapter and its stylesheet into a flat list of elements for the reader: one
 * WordElm per kept character and one ImageElm per self-closing img tag. toElements first
 * normalizes the markup and cuts out the body. It then has replaceCssClass rewrite class
 * attributes as inline style text, and scans the buffer one character or tag at a time. Open tags
 * are kept on a stack whose attribute maps are merged into every element created beneath them;
 * checkAttrs builds each map from tag defaults, tag CSS rules and inline attributes. A shared
 * LabelEffect flag carries a pending line break from block tags to the next element made.
 */
package com.jr.bookstore.read.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Analyzer {
    /**
     * Returns elements in document order. css is searched for both .class rules and tag rules; a
     * <br/> adds one space element that carries a line break.
     */
    public static ArrayList<Element> toElements(String str,String css) {
        // Markup is normalized first: non-breaking entities become spaces, whitespace next to tag
        // brackets is trimmed (a self-closing slash gets a space before it, so <br/> reads as
        // <br />), and span tags are removed while their text stays.
        str = str
                .replaceAll("&nbsp;", " ")
                .replaceAll("<\\s+?", "<")
                .replaceAll("</\\s+?", "</")
                .replaceAll("\\s+?>", ">")
                .replaceAll("/>", " />")
                .replaceAll("<\\s*?[/]?\\s*?span\\s*?[^>]*?>", "");
        // Only the text between the opening body tag's '>' and the first "</body>" is parsed;
        // markup without "<body" is used whole.
        int start = str.indexOf("<body");
        if (start >= 0) {
            start = str.indexOf(">", start) + 1;
            int end = str.indexOf("</body>");
            str = str.substring(start, end);
        }
        // Class attributes become style attributes here, so checkAttrs can read them as inline
        // declarations.
        StringBuilder sb = replaceCssClass(str, css);
        Stack<LabelInfo> labelStack = new Stack<>();
        LabelEffect labelEffect = new LabelEffect();
        labelEffect.newLine = false;
        ArrayList<Element> result = new ArrayList<>();
        // The buffer is consumed from the front, and every branch below deletes at least one
        // character, so the loop ends.
        while (sb.length() > 0) {
            char c = sb.charAt(0);
            // Stack iteration runs from the outermost tag to the innermost, so an inner tag's
            // value for a key overwrites an outer one's.
            Map<String, Object> attrMap = new HashMap<>();
            for (LabelInfo labelInfo : labelStack) {
                attrMap.putAll(labelInfo.attrMap);
            }
            if (c == "<".charAt(0)) {
                // The tag name ends at the first space or '>', whichever comes first; a space
                // found only after the '>' belongs to later text and does not cut the name.
                int spaceIndex = sb.indexOf(" ");
                int tagEnd = sb.indexOf(">");
                int nameEnd;
                if (spaceIndex > 0) {
                    nameEnd = Math.min(spaceIndex, tagEnd);
                } else {
                    nameEnd = tagEnd;
                }
                String label = sb.substring(1, nameEnd).trim();
                // After normalization a self-closing tag ends with " />", so text after the name
                // that ends in '/' marks one; such tags other than img and br yield no element.
                if (sb.substring(nameEnd, tagEnd).trim().endsWith("/")) {
                    if ("img".equals(label)) {
                        String attrContent;
                        if (spaceIndex > 0 && spaceIndex <= tagEnd) {
                            // tagEnd - 1 keeps the trailing '/' out of the attribute text.
                            attrContent = sb.substring(spaceIndex, tagEnd - 1);
                        } else {
                            attrContent = "";
                        }
                        Map<String, Object> imgAttrMap = checkAttrs(label, attrContent, css, labelEffect);
                        // Calling putAll after checkAttrs means attributes of enclosing tags
                        // override the image's own values for the same key.
                        imgAttrMap.putAll(attrMap);
                        result.add(imgToElement(imgAttrMap));
                    } else if ("br".equals(label)) {
                        // A line break becomes a space element carrying the new-line flag, so the
                        // break is kept even when no text follows.
                        labelEffect.newLine = true;
                        result.add(wordToElement(' ', labelEffect, attrMap));
                    }
                    sb.delete(0, tagEnd + 1);
                    continue;
                }
                // A name containing '<' means this '<' did not start a tag, as in "a < b <i>", so
                // the character is emitted as text below.
                if (!label.contains("<")) {
                    if (!label.startsWith("/")) {
                        // Opening tags are pushed with their computed attributes; checkAttrs may
                        // also set the pending new-line flag for div, p and heading tags.
                        Map<String, Object> labelAttrMap = checkAttrs(label, spaceIndex > 0 && spaceIndex <= tagEnd ? sb.substring(spaceIndex, tagEnd) : "", css, labelEffect);
                        LabelInfo labelInfo = new LabelInfo();
                        labelInfo.label = label;
                        labelInfo.attrMap = labelAttrMap;
                        labelStack.push(labelInfo);
                        sb.delete(0, tagEnd + 1);
                        continue;
                    }
                    label = label.substring(1);
                    // A close tag also closes the tags left open inside it (such as <br>), so its
                    // own open tag is then the innermost and is popped; one that closes no open
                    // tag is dropped.
                    boolean open = false;
                    for (LabelInfo info : labelStack) {
                        open |= label.equals(info.label);
                    }
                    while (open && !label.equals(labelStack.peek().label)) {
                        labelStack.pop();
                    }
                    LabelInfo labelInfo = labelStack.empty() ? null : labelStack.peek();
                    if (labelInfo != null && label.equals(labelInfo.label)) {
                        labelInfo = labelStack.pop();
                        sb.delete(0, tagEnd + 1);
                        label = labelInfo.label;
                        // Closing a p or div makes the next element start a new line, so the text
                        // after a block does not continue its last line.
                        if ("p".equals(label) || "div".equals(label)) {
                            labelEffect.newLine = true;
                        }
                        continue;
                    }
                    sb.delete(0, tagEnd + 1);
                    continue;
                } else {
                    result.add(wordToElement(c, labelEffect, attrMap));
                    sb.deleteCharAt(0);
                    continue;
                }
            }
            // Spaces are dropped when no tag is open or the innermost open tag is a div, which
            // discards whitespace between block tags; inside p or inline tags they become word
            // elements.
            if (' ' == c && (labelStack.empty() || "div".equals(labelStack.peek().label))) {
                sb.deleteCharAt(0);
            } else {
                result.add(wordToElement(c, labelEffect, attrMap));
                sb.deleteCharAt(0);
            }
        }
        return result;
    }

    /**
     * Builds a one-character element. The pending new-line flag is consumed and cleared here, so
     * only the first element after a break starts the line.
     */
    private static Element wordToElement(char c, LabelEffect labelEffect, Map<String, Object> attrMap) {
        WordElm wordElm = new WordElm();
        wordElm.setAttrMap(attrMap);
        if (labelEffect.newLine) {
            labelEffect.newLine = false;
            wordElm.setNewLine();
        }
        // checkAttrs stores sizeScale as a Float; without that key the scale is 1.
        wordElm.setSizeScale(attrMap.containsKey("sizeScale") ? (float) attrMap.get("sizeScale") : 1);
        wordElm.setContent(String.valueOf(c));
        return wordElm;
    }

    /**
     * Images always start a new line. A width "50%" is stored as widthScale 0.5 and "120px" as
     * contentWidth 120, and height works the same way; other units leave the fields at zero.
     */
    private static Element imgToElement(Map<String, Object> attrMap) {
        ImageElm ie = new ImageElm();
        ie.setAttrMap(attrMap);
        ie.setNewLine();
        String src = (String) attrMap.get("src");
        if (src == null) {
            src = "";
        }
        ie.setUrl(src);
        try {
            String width = (String) attrMap.get("width");
            String height = (String) attrMap.get("height");
            if (!TextUtils.isEmpty(width)) {
                if (width.endsWith("%")) {
                    ie.setWidthScale(Float.parseFloat(width.substring(0, width.length() - 1)) / 100);
                } else if (width.endsWith("px")) {
                    ie.setContentWidth(Float.parseFloat(width.substring(0, width.length() - 2)));
                }
            }
            if (!TextUtils.isEmpty(height)) {
                if (height.endsWith("%")) {
                    ie.setHeightScale(Float.parseFloat(height.substring(0, height.length() - 1)) / 100);
                } else if (height.endsWith("px")) {
                    ie.setContentHeight(Float.parseFloat(height.substring(0, height.length() - 2)));
                }
            }
        } catch (Exception e) {
            // A value that fails to parse is printed and skipped along with any size not yet read;
            // the element is still returned.
            e.printStackTrace();
        }
        return ie;
    }

    /**
     * Rewrites every class="..." as style="..." holding the concatenated bodies of all
     * ".name{...}" rules for each listed class, in class order. For example, class="a b" with
     * .a{color:red;} and .b{margin:0;} becomes style="color:red;margin:0;".
     */
    private static StringBuilder replaceCssClass(String str, String css) {
        StringBuilder sourceBuilder = new StringBuilder(str);
        Map<String, String> classCssCache = new HashMap<>();
        Pattern pattern = Pattern.compile("\\bclass=\".*?\"");
        // The matcher scans a snapshot of the original text, so replacements made in sourceBuilder
        // do not shift its positions.
        Matcher matcher = pattern.matcher(sourceBuilder.toString());
        StringBuilder sb;
        while (matcher.find()) {
            String group = matcher.group();
            String[] classNames = group.substring(group.indexOf("\"") + 1, group.lastIndexOf("\"")).split(" ");
            StringBuilder classContentSb = new StringBuilder();
            for (String name : classNames) {
                // classCssCache avoids rescanning the stylesheet for a class name that appears
                // again; a name with no rule is cached as, and contributes, an empty string.
                if (classCssCache.containsKey(name)) {
                    classContentSb.append(classCssCache.get(name));
                } else {
                    pattern = Pattern.compile("\\." + Pattern.quote(name) + "\\s*?\\{[\\s\\S]*?\\}");
                    sb = new StringBuilder();
                    Matcher cssMatcher = pattern.matcher(css);
                    // Every matching rule for the class is taken, not just the first, so repeated
                    // selectors add up.
                    while (cssMatcher.find()) {
                        String g = cssMatcher.group();
                        sb.append(g.substring(g.indexOf("{") + 1, g.lastIndexOf("}")));
                    }
                    classCssCache.put(name, sb.toString());
                    classContentSb.append(sb);
                }
            }
            // indexOf finds the first remaining copy of this attribute text, which is the current
            // match because earlier identical copies were already replaced.
            int startIndex = sourceBuilder.indexOf(group);
            sourceBuilder.replace(startIndex, startIndex + group.length(), "style=\"" + classContentSb.toString() + "\"");
        }
        return sourceBuilder;
    }

    /**
     * Builds the attribute map for one tag in three layers, each overwriting keys from the one
     * before: built-in tag defaults, the tag's own CSS rules, then inline attributes and style
     * declarations. It also sets the shared new-line flag for div, p and names starting with h.
     */
    private static Map<String, Object> checkAttrs(String label, String attrContent, String css, LabelEffect labelEffect) {
        Map<String, Object> attrMap = new HashMap<>();
        if (label.equals("div")) {
            labelEffect.newLine = true;
        } else if (label.startsWith("h")) {
            float sizeScale = 1;
            try {
                // The heading scale is 1 + (6 - level * 1.5) / 10, so h1 gives 1.45, h2 gives 1.3,
                // h4 gives exactly 1 (no key stored) and h6 gives 0.7. A name whose rest is not a
                // number keeps 1 after the parse error is printed.
                sizeScale += (float) (6 - Integer.parseInt(label.substring(1)) * 1.5) / 10;
            } catch (Exception e) {
                e.printStackTrace();
            }
            labelEffect.newLine = true;
            if (sizeScale != 1) {
                attrMap.put("sizeScale", sizeScale);
            }
            attrMap.put("font-style", "bold");
        } else if (label.equals("p")) {
            labelEffect.newLine = true;
            // Every p gets a text-indent of "2", which a CSS rule or inline style can overwrite in
            // the later layers.
            if (!attrMap.containsKey("text-indent")) {
                attrMap.put("text-indent", "2");
            }
        } else if (label.equals("b")) {
            attrMap.put("font-style", "bold");
        } else if (label.equals("i")) {
            attrMap.put("font-style", "italic");
        } else if (label.equals("sup")) {
            attrMap.put("font-style", "sup");
            attrMap.put("sizeScale", 0.5f);
        } else if (label.equals("sub")) {
            attrMap.put("font-style", "sub");
            attrMap.put("sizeScale", 0.5f);
        }
        if (css != null && !css.isEmpty()) {
            // Only a rule whose selector is the tag name itself, not the end of a class or a
            // longer name (.top or sup for p).
            Pattern pattern = Pattern.compile("(?<![\\w.#-])" + Pattern.quote(label) + "\\s*?\\{[\\s\\S]*?\\}");
            Matcher matcher = pattern.matcher(css);
            while (matcher.find()) {
                String group = matcher.group();
                // Each declaration is read as name, colon, value, as in class rules, with quotes
                // around the value dropped: p{text-indent: "4"} gives text-indent=4.
                String[] attrs = group.substring(group.indexOf("{") + 1, group.lastIndexOf("}")).split(";");
                for (String attr : attrs) {
                    attr = attr.trim();
                    if (attr.length() == 0) {
                        continue;
                    }
                    String[] nameAndValue = attr.split(":");
                    if (nameAndValue.length < 2) {
                        continue;
                    }
                    String k = nameAndValue[0].trim();
                    String v = nameAndValue[1].trim();
                    v = v.replaceAll("^[\"']|[\"']$", "");
                    if (k.length() <= 0 || v.length() <= 0) {
                        continue;
                    }
                    attrMap.put(k, v);
                }
            }
        }
        if (attrContent != null && !attrContent.isEmpty()) {
            // Matches each key="value" or key='value' pair: the text ` src="a.png" width="50%"`
            // yields src=a.png and width=50%.
            Pattern pattern = Pattern.compile("\\b.*?=[\"'].*?[\"']");
            Matcher matcher = pattern.matcher(attrContent);
            while (matcher.find()) {
                String attr = matcher.group();
                if (attr.trim().length() == 0) {
                    continue;
                }
                // The key is the text before the first '=' and the value is the text between the
                // first and second '='.
                String[] keyAndValue = attr.split("=");
                if (keyAndValue.length < 2) {
                    continue;
                }
                keyAndValue[0] = keyAndValue[0].trim();
                keyAndValue[1] = keyAndValue[1].trim();
                if (TextUtils.equals(keyAndValue[0], "style")) {
                    // The quotes around a style value are cut off, then each "name: value"
                    // declaration is stored as its own key, so style="color:red" gives color=red.
                    String[] styles = keyAndValue[1].substring(1, keyAndValue[1].length() - 1).split(";");
                    for (String st : styles) {
                        String[] nameAndValue = st.split(":");
                        if (nameAndValue.length < 2) {
                            continue;
                        }
                        String k = nameAndValue[0].trim();
                        String v = nameAndValue[1].trim();
                        if (k.length() > 0 && v.length() > 0) {
                            attrMap.put(k, v);
                        }
                    }
                } else {
                    String k = keyAndValue[0].trim();
                    String v = keyAndValue[1].trim();
                    // Strips the surrounding quote characters from the value.
                    v = v.substring(1, v.length() - 1);
                    if (k.length() <= 0 || v.length() <= 0) {
                        continue;
                    }
                    attrMap.put(k, v);
                }
            }
        }
        return attrMap;
    }

    /**
     * One open tag on the stack: its name, used to match the close tag, and the attributes it
     * passes to everything inside it.
     */
    private static class LabelInfo {
        private String label;
        private Map<String, Object> attrMap;
    }

    /**
     * Mutable holder, so that checkAttrs and wordToElement can set and consume one pending line
     * break shared across the whole parse.
     */
    private static class LabelEffect {
        private boolean newLine;
    }
}
