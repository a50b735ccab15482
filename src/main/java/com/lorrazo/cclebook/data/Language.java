/*
 * Lists the three system languages whose names NetWorkTask matches against Config.language.
 */
package com.lorrazo.cclebook.data;

/**
 * 系统语言
 */
public enum Language{
	SIMPLIFIED_CHINESE,
    TRADITIONAL_CHINESE,
    ENGLISH
}
