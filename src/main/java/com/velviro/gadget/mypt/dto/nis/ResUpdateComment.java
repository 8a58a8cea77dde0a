/*
 * Comment update response: extends ResUpdateInfo rather than NisAPIResponse directly, and adds the
 * object Gson reads from JSON key UpdateComment.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アイテムコメント変更のレスポンスクラス
 */
public class ResUpdateComment extends ResUpdateInfo {
    @SerializedName("UpdateComment")
    private UpdateComment updateComment;

    public UpdateComment getUpdateComment() {
        return updateComment;
    }

    public void setUpdateComment(UpdateComment updateComment) {
        this.updateComment = updateComment;
    }
}
