/*
 * Declares the folder operations that FileOprea carries out: listing a folder as FileBean items,
 * plus deleting, renaming, moving and copying by file id, each called with the login token and
 * uid.
 */
package com.solvolia.activity.home;

import android.content.Context;

import com.solvolia.entity.FileBean;

import java.util.List;

public interface FileOpreaInterface {

    public boolean rm(String token, String uid, String[] f_ids, String name, Context context);

    public boolean rename(String token, String uid, String f_name, String f_id, Context context);

    public List<FileBean> open(String f_id, String cursor, String offset, String uid, String token, Context context, String space, String iszong, String f_fid);


    /**
     * Moving takes one space id, while copypase below takes a source space and a target space.
     */
    public boolean cutpase(String token, String uid, String f_pid, String[] f_ids,
                           Context context, String space);


    public boolean copypase(String token, String uid, String f_pid, String[] f_ids, Context context, String spaceid, String tospaceid);
}
