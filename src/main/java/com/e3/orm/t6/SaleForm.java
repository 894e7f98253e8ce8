/*
 * Renders a sales document as an HTML fragment from a template and the inherited T6Form state.
 * Main fields become absolutely positioned label:value divs placed left to right. The detail items
 * then form a table header, and each DetailRow becomes a table row with cells in the same template
 * order. Values with item type code 5 or 4 are trimmed or padded before HTML-escaping, while
 * labels are appended as given.
 */
package com.e3.orm.t6;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SaleForm extends T6Form {

    @Override
	public String getHtml(OrderTemplate orderTemplate) {
		StringBuffer html = new StringBuffer("<div>");
		int i = 0;
		int iwidth = 0;
		for (MainItem mainItem : orderTemplate.getMainItems()) {
			iwidth += mainItem.getIwidth();
			int left = 0;
			if (i == 0) {
				left = 36;
			} else {
				// Each main field sits 181px right of the previous one, starting at 36px; e.g. the
				// third field in a line (i = 2) gets left 398.
				left = 36 + i * 181;
			}
			i++;
			html.append("<div style='position:absolute;left:").append(left)
					.append("px;'>");
			html.append(mainItem.getFname());
			html.append(":");
			String fieldname = mainFieldValues.get(mainItem.getFieldName());
			if(mainItem.getFieldType()==5){
			fieldname = StringUtils.substring(fieldname, 0,
					 10);
			}else if(mainItem.getFieldType()==4){
				// Type 4 forces two digits after the point: '7' becomes '7.' and then '7.00',
				// '3.5' becomes '3.50', and '12.345' is cut to '12.34'.
				if(StringUtils.isNotEmpty(fieldname) && fieldname.indexOf('.') < 0){
					fieldname = fieldname+".";
				}
				fieldname = StringUtils.substring(fieldname, 0,
						 StringUtils.indexOf(fieldname, ".")+3);
				int ii = StringUtils.substring(fieldname,StringUtils.indexOf(fieldname, ".")+1,
						 fieldname.length()).length();
				// Appends one zero per missing decimal digit, so ii = 0 adds two zeros and ii = 2
				// adds none.
				for(int jj=2;jj>ii;jj--){
					if(jj==0){
						break;
					}
					fieldname = fieldname+"0";
				}
			}
			html.append(StringEscapeUtils.escapeHtml(fieldname));
			html.append("</div>");
			// Once the accumulated item widths pass 8000, a break is emitted and i restarts, so
			// the next field is placed back at 36px.
			if (iwidth > 8000) {
				html.append("<br>");
				iwidth = 0;
				i = 0;
			}
		}
		html.append("<br>");
		html.append("<div style='width:800px; overflow-x:scroll; border:0px solid;scrollbar-shadow-color: #FFFFFF; scrollbar-highlight-color: #FFFFFF; scrollbar-arrow-color: #FFFFFF; scrollbar-face-color: #59ADBB; scrollbar-track-color: #FFFFFF; scrollbar-3dlight-color: #59ADBB; scrollbar-darkshadow-color: #59ADBB'>");
		html.append("<table border='1px' style='border: 1px solid #d1d1d1; border-collapse: collapse;'>")
				.append("<thead>");
		for (DetailItem detailItem : orderTemplate.getDetailItems()) {
			html.append("<th nowrap>");
			html.append(detailItem.getFname());
			html.append("</th>");
		}
		html.append("</thead>");

		html.append("<tbody>");
		// Cells come from row.getFieldValue, so a key missing from the row is read as an empty
		// string rather than null.
		for (DetailRow row : rows) {
			html.append("<tr>");
			for (DetailItem detailItem : orderTemplate.getDetailItems()) {
				html.append("<td nowrap>");
				String fieldname = row.getFieldValue(detailItem.getFieldName());
				if(detailItem.getFieldType()==5){
					fieldname = StringUtils.substring(fieldname, 0,
							 10);
					}else if(detailItem.getFieldType()==4){
						if(StringUtils.isNotEmpty(fieldname) && fieldname.indexOf('.') < 0){
							fieldname = fieldname+".";
						}
						fieldname = StringUtils.substring(fieldname, 0,
								 StringUtils.indexOf(fieldname, ".")+3);
						int ii = StringUtils.substring(fieldname,StringUtils.indexOf(fieldname, ".")+1,
								 fieldname.length()).length();
						for(int jj=2;jj>ii;jj--){
							if(jj==0){
								break;
							}
							fieldname = fieldname+"0";
						}
					}
				html.append(StringEscapeUtils.escapeHtml(fieldname));			
				html.append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</tbody>").append("</table>");
		html.append("</div></div>");
		return html.toString();
	}

}
