/*
 * JNA mapping of three int-returning native functions, each taking a string.
 */
package com.e3.regist.t6;

import com.sun.jna.Library;

public interface T6Native extends Library {

	int TIM(String input);
    int MOA(String input);
    int TOA(String input);
}
