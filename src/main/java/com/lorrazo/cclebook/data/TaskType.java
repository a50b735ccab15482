/*
 * Identifies each kind of request. NetWorkTask branches on it to choose caching and login side
 * effects, and DataLoader keys its running-task map by it, so the map holds one entry per type.
 */
package com.lorrazo.cclebook.data;

public enum TaskType {
	//登录相关
	TaskType_Login,
	TaskType_Logout,
	TaskType_UserMsgDetail,
	TaskType_Message,
	TaskType_MessageDel,
	TaskType_MessageCount,
	TaskType_Faq,
	TaskType_FaqDetail,
	TaskType_Dev,
	TaskType_DevDel,
	//收藏
	TaskType_Fav, 
	TaskType_FavDel, 
	//书架
	TaskType_Shelf,
	TaskType_Isdl, 
	//搜索
	TaskType_Search,
	/**
	 * Search history requests are sent without the user token and hardware ID headers.
	 */
	TaskType_Search_History,
	TaskType_KeywordList,
	TaskType_Recommend, 
	
	TaskType_Category,
	/**
	 * Its reply is merged into the locally cached dictionary list.
	 */
	TaskType_Category_Dict,
	
	TaskType_Info,
	
	TaskType_Keywordbooks,
	
	//验证是否需要购买
	TaskType_CheckIfNeedBuy,
	
	
	//备份还原
	TaskType_Backup,
	TaskType_Restore,

	//检查app新版本
	TaskType_CheckAppVersion,
	TaskType_Backupdt,
	
	//删除图书
	TaskType_BookDel,
	//提交书签
	TaskType_BookmarkSubmit,
	//删除书签
	TaskType_BookmarkDelete,
	
	TaskType_BooknoteDelete,
	//提交笔记
	TaskType_Notessubmit,
	
	TaskType_VieoAddToBookself
		
}
