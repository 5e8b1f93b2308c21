/*
 * Static entry point for account registration that forwards to the DAO from a shared DAOFactory
 * instance.
 */
package com.netease.book.model;

import android.content.Context;

import com.netease.book.dao.DAOFactory;

public class PersonalCenterModel {

    //用户帐号信息
    public static final String PersonalCenter_UserInfo = "personalCenter_UserInfo";

    /**
     * Fetched once when the class loads and shared by every call.
     */
    private static DAOFactory daoFactory = DAOFactory.getInstance();

    /**
     * Returns the DAO's result string. If the call throws, it returns an empty string and the
     * exception is only printed.
     */
    public static String registerURS(Context context, String name, String passwd){

    	String results = "";
		try {
			results = daoFactory.getPersonalCenterDAO(context).registerURS(name, passwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return results;
    }

}
