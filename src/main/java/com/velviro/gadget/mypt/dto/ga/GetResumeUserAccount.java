/*
 * Response holding only the inherited status and fault codes; it adds no fields of its own.
 */
package com.velviro.gadget.mypt.dto.ga;

/**
 * 再開ユーザーアカウント情報取得 dto
 */
public class GetResumeUserAccount extends CommonResponse{
    public GetResumeUserAccount() {
    }
}
