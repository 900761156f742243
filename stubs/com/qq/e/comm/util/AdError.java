/* Stand-in for the GDT ad SDK's error (an ad service, not rebuilt). */
package com.qq.e.comm.util;

public class AdError {
}
