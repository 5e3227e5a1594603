/*
 * Stand-alone main, not part of the AllTests suite: it prints the project's MD5 digest of a fixed
 * string and a small JSON object built with json-lib.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.util.MD5;

import net.sf.json.JSONObject;

public class MD5Test {
		public static void main(String[] args){
				MD5 md5 = new MD5();
				String digest = md5.toDigest("12345678");
				System.out.println(digest);
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("server", "http://192.168.0.5");
				jsonObject.put("uid", "admin");
				System.out.println(jsonObject.toString());
		}
}
