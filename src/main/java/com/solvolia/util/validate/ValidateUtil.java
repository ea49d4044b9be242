/*
 * Removes from insList each entry whose "path" equals some "file_path" among the rows
 * CheckUpdateTable.getUplist returns for this uid and uploadId.
 */
package com.solvolia.util.validate;

import android.content.Context;

import com.solvolia.sqliteHelper.CheckUpdateTable;

import java.util.List;
import java.util.Map;

/**
 * 校验工具类
 */
public class ValidateUtil {
	public static List<Map<String, Object>> checkUpList(List<Map<String, Object>> insList, String uploadId, String uid,
			Context context) {
		// list and insList are the same object, so removals change the caller's list itself.
		List<Map<String, Object>> list = insList;
		List<Map<String, Object>> pList = CheckUpdateTable.getUplist(context, uid, uploadId);
		for (int i = 0; i < insList.size(); i++) {
			String path = list.get(i).get("path").toString();
			for (int j = 0; j < pList.size(); j++) {
				String p = pList.get(j).get("file_path").toString();
				if (p.equals(path)) {
					list.remove(i);
					// 删除后下一项移到当前下标，需重新检查该下标
					i--;
					break;
				}
			}
		}
		return list;

	}

}
