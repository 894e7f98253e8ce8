/*
 * Builds the HTML view of a voucher with the same layout and value formatting as SaleForm.
 * Template main items become positioned label:value divs, followed by a scrollable bordered table
 * with one header cell per detail item and one row per DetailRow. All state comes from the
 * inherited T6Form fields, so they must be filled before getHtml is called.
 */
package com.e3.orm.t6;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class VoucherForm extends T6Form {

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
				left = 36 + i * 181;
			}
			i++;
			html.append("<div style='position:absolute;left:").append(left)
					.append("px;'>");
			html.append(mainItem.getFname());
			html.append(":");
			// A key absent from mainFieldValues yields null here, unlike detail cells, which get
			// an empty string from DetailRow.
			String fieldname = mainFieldValues.get(mainItem.getFieldName());
			
			if(mainItem.getFieldType()==5){
				fieldname = StringUtils.substring(fieldname, 0,
						 10);
			}else if(mainItem.getFieldType()==4){
				// A value without a point first gains one, so the cut below keeps at most two
				// decimals: '8.129' becomes '8.12' and '8' becomes '8.'.
				if (StringUtils.isNotEmpty(fieldname) && !StringUtils.contains(fieldname, ".")) {
					fieldname = fieldname + ".";
				}
				fieldname = StringUtils.substring(fieldname, 0,
						 StringUtils.indexOf(fieldname, ".")+3);
				int ii = StringUtils.substring(fieldname,StringUtils.indexOf(fieldname, ".")+1,
						 fieldname.length()).length();
				// Appends one zero per missing decimal digit, up to two: with ii = 1, '8.1'
				// becomes '8.10'; with ii = 0, '8.' becomes '8.00'.
				for(int jj=2;jj>ii;jj--){
					if(jj==0){
						break;
					}
					fieldname = fieldname+"0";
				}
			}
			html.append(StringEscapeUtils.escapeHtml(fieldname));
			html.append("</div>");
			// Resetting i after the widths pass 8000 restarts positioning at 36px after the line
			// break.
			if (iwidth > 8000) {
				html.append("<br>");
				iwidth = 0;
				i = 0;
			}
		}
		html.append("<br>");
		html.append("<div style='width:800px; overflow-x:scroll; border:0px solid;scrollbar-shadow-color: #FFFFFF; scrollbar-highlight-color: #FFFFFF; scrollbar-arrow-color: #FFFFFF; scrollbar-face-color: #59ADBB; scrollbar-track-color: #FFFFFF; scrollbar-3dlight-color: #59ADBB; scrollbar-darkshadow-color: #59ADBB'>");
		html.append("<table border='1px' style='border:1px solid #d1d1d1; border-collapse: collapse;'>")
				.append("<thead>");
		// The header and the body both iterate getDetailItems in the same order, which keeps each
		// cell under its column heading.
		for (DetailItem detailItem : orderTemplate.getDetailItems()) {
			html.append("<th nowrap>");
			html.append(detailItem.getFname());
			html.append("</th>");
		}
		html.append("</thead>");

		html.append("<tbody>");
		for (DetailRow row : rows) {
			html.append("<tr>");
			for (DetailItem detailItem : orderTemplate.getDetailItems()) {
				html.append("<td nowrap>");
				String fieldname = row.getFieldValue(detailItem.getFieldName());
				if(detailItem.getFieldType()==5){
					fieldname = StringUtils.substring(fieldname, 0,
							 10);
					}else if(detailItem.getFieldType()==4){
						if (StringUtils.isNotEmpty(fieldname) && !StringUtils.contains(fieldname, ".")) {
							fieldname = fieldname + ".";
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
