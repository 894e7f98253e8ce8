/*
 * Serves the home page's two news widgets as arrays of object literals with unquoted keys. Each
 * dispatch handler asks NewsProxy for the first page of one news type, sorted by issue date
 * descending, and builds one element per usable item in a StringBuffer. It writes the text to the
 * response itself and returns null. The picture handler runs each item's HTML content through
 * imgSearcher to take its first image. An item whose building throws is logged and skipped, while
 * any other failure writes the standard failure reply instead.
 */
package com.e3.model.index;

import com.e3.model.news.NewsProxy;
import com.e3.orm.e3.NewBase;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;

public class IndexAction extends DispatchAction {

    private static final Log log = LogFactory.getLog(IndexAction.class); // 声明回写日志

    /**
     * 解析HTML内容，获取第一张图片的src地址
     * 
     * @param content
     *            内容
     * @return src
     */
    public String imgSearcher(String content) {
        // 先判断是否有图片标签，如果没有，直接返回
        if (StringUtils.indexOf(content.toLowerCase().trim(), "<img") < 0) {
            // This is a case-insensitive pre-check: content without "<img" never reaches the
            // parser and yields null. Content must be non-null, since toLowerCase runs first, and
            // getNewsPic passes only non-empty content.
            return null;
        }
        // 如果有，再解析img标签
        String imgSrc = null;
        Node[] nodes = (Node[]) null;
        try {
            // The parser reads the string as UTF-8, and the tag-name filter collects every img tag
            // at any depth, in document order.
            Parser htmlParser = Parser.createParser(content, "UTF-8");
            NodeFilter nodeFilter = new TagNameFilter("img");
            NodeList nodeList = htmlParser.parse(nodeFilter);
            nodes = nodeList.toNodeArray();
            if (nodes != null && nodes.length > 0) {// 只保留第一张图片URL
                // If the first img has no src, getAttribute gives null and the replaceAll below
                // throws. The catch then logs it, and the method returns null.
                imgSrc = ((Tag) nodes[0]).getAttribute("src");
                // This strips encoded quote entities, so a src of &quot;a.jpg&quot; becomes a.jpg.
                imgSrc = imgSrc.replaceAll("&quot;", "").replaceAll("&#039;", "");
            }
        }
        catch (Exception e) {
            // Parse errors are logged, not rethrown, so the caller gets null or the src already
            // set.
            e.printStackTrace(LogUtil.getErrorStream(log)); // 写入错误日志
        }

        return imgSrc;
    }

    public ActionForward getNewsPic(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            NewsProxy newsProxy = new NewsProxy();
            String userId = SysUtil.getCurrentUserId(request);
            int startRow = 0;
            // startRow 0 with maxRow 5 asks for the first five items of type "2", newest issue
            // date first.
            int maxRow = 5;
            String sortName = "issueDate";
            String sortType = "desc";
            String ftype = "2";

            List<NewBase> newsList = newsProxy.getNewList(userId, startRow, maxRow, sortName, sortType, null, ftype,
                    null, null, null, null);

            StringBuffer pics = new StringBuffer("[");
            // 存为json数据
            if (newsList != null) {
                StringBuffer newsPicJsonStr = new StringBuffer("");
                for (int i = 0; i < newsList.size(); i++) {
                    // The buffer is reused across items, and clearing it keeps each element from
                    // carrying the previous item's text.
                    newsPicJsonStr.setLength(0);
                    NewBase newItem = newsList.get(i);
                    String content = newItem == null ? null : newItem.getContent();
                    // A null item or one with empty content is dropped, so the array can hold
                    // fewer than five elements. An item whose content has no image is still kept,
                    // with imgSrc null.
                    if (newItem != null && StringUtils.isNotEmpty(content)) {
                        // 获取图片
                        String imgSrc = imgSearcher(content);

                        try {
                            String fid = newItem.getFid();
                            String fname = newItem.getFname();
                            String fnameStr = SysUtil.processSpecialWordsInContent(fname);

                            newsPicJsonStr.append("{");
                            newsPicJsonStr.append("fid:\"").append(fid).append("\",").append("fname:\"").append(
                                    fnameStr).append("\",").append("imgSrc:\"").append(
                                                    SysUtil.processSpecialWordsInContent(imgSrc)).append("\"");
                            newsPicJsonStr.append("}");

                            // 非首元素前追加逗号
                            if (pics.length() > 1) {
                                pics.append(",");
                            }
                            pics.append(newsPicJsonStr);
                        }
                        catch (Exception e) {
                            // Only this item is lost, and the loop goes on with the rest.
                            e.printStackTrace(LogUtil.getErrorStream(log));
                        }
                    }
                }// end of for
            }// end of newsList not null
            pics.append("]");

            // The array is written only after the loop, so an outer failure before this point
            // sends the failure reply and no partial array.
            ResponseUtil.write(response, pics.toString());
        }
        catch (Exception e) {
            // 写标准的错误返回JSON信息
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }

    /**
     * This works like getNewsPic, but it takes up to eight type "1" items. Each element carries a
     * publish date instead of an image, and an item only has to be non-null.
     */
    public ActionForward getCommonNews(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            NewsProxy newsProxy = new NewsProxy();
            String userId = SysUtil.getCurrentUserId(request);
            int startRow = 0;
            int maxRow = 8;
            String sortName = "issueDate";
            String sortType = "desc";
            String ftype = "1";// 普通新闻

            List<NewBase> newsList = newsProxy.getNewList(userId, startRow, maxRow, sortName, sortType, null, ftype,
                    null, null, null, null);

            StringBuffer commonNewsList = new StringBuffer("[");
            // 存为json数据
            if (newsList != null) {
                StringBuffer newsJsonStr = new StringBuffer("");
                for (int i = 0; i < newsList.size(); i++) {
                    newsJsonStr.setLength(0); // 清空内容
                    NewBase newItem = newsList.get(i);
                    if (newItem != null) {
                        try {
                            String fid = newItem.getFid();
                            String fname = newItem.getFname();
                            Date pubDate = newItem.getIssueDate();
                            // A missing issue date becomes an empty string, and any other date is
                            // formatted as year-month-day with dashes.
                            String pubDateStr = pubDate == null ? "" : CommonUtils.format(pubDate, "yyyy-MM-dd");
                            String fnameStr = SysUtil.processSpecialWordsInContent(fname);

                            newsJsonStr.append("{");
                            newsJsonStr.append("fid:\"").append(fid).append("\",").append("fname:\"").append(
                                    fnameStr).append("\",").append("pubDate:\"").append(pubDateStr).append("\"");
                            newsJsonStr.append("}");

                            // 非首元素前追加逗号
                            if (commonNewsList.length() > 1) {
                                commonNewsList.append(",");
                            }
                            commonNewsList.append(newsJsonStr);
                        }
                        catch (Exception e) {
                            e.printStackTrace(LogUtil.getErrorStream(log));
                        }
                    }
                }// end of for

            }// end of newsList not null
            commonNewsList.append("]");

            ResponseUtil.write(response, commonNewsList.toString());
        }
        catch (Exception e) {
            // 写标准的错误返回JSON信息
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        // Returning null tells Struts not to forward, since the response body is already written.
        return null;
    }

}
