/*
 * Receives the result of init: onSuccess, or onFail with a reason.
 */
package cn.norrovia.idcheck;

public interface ULIdCheckInitListener
{
    void onSuccess();

    void onFail(String msg);
}
