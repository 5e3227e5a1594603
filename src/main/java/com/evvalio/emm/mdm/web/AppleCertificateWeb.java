/*
 * Manages the Apple MDM push certificate for the mobile portal console through a file workflow
 * spread over two storage areas: a "tmp" cert folder for work in progress and a "mobileportal"
 * cert folder for the saved certificate. createPlist writes a private key, customer.der and
 * APN_PLIST.xml, and createP12 then joins that key with an uploaded signed PEM into MDMApns.p12 in
 * the tmp folder. saveCertificate copies these files into the saved folder, builds
 * MDM.mobileconfig and stores the password encrypted, so it needs the two earlier steps to have
 * run first. getP12Info and getAppleCertificatePage read the saved files back for display, and
 * deleteCert uninstalls the profile and removes the saved files. The xd/flag argument decides
 * whether the private key comes from the tmp folder or is reused from the saved folder.
 */
package com.evvalio.emm.mdm.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.constant.AppleMDMConstant;
import com.evvalio.emm.mdm.cert.ios.GenerateKeyAndDer;
import com.evvalio.emm.mdm.cert.ios.GeneratePlistEncode;
import com.evvalio.emm.mdm.cert.ios.Principal;
import com.evvalio.emm.mdm.cert.mobileconfig.ConfigModifiUtils;
import com.evvalio.emm.mdm.cert.mobileconfig.MobileConfigGenerator;
import com.evvalio.emm.mdm.cert.mobileconfig.model.CommonCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.task.InstallProfileRunnable;
import com.evvalio.emm.mdm.cert.mobileconfig.task.UninstallProfileRunnable;
import com.evvalio.emm.mdm.cert.p12.GenerateP12File;
import com.evvalio.emm.mdm.cert.p12.P12Reader;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.job.CertExpireUtil;
import com.evvalio.emm.mdm.util.PortalConfig;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each public method returns the JSON string of a ResponseObject or a merged HTML page, which lets
 * the console call it directly.
 */
public class AppleCertificateWeb extends ActionWeb {

    // Default AES key of the stored APNs certificate password, used while the app property
    // appleCertAesKey (16 characters) is unset
    private static final String APPLE_CERT_AES_KEY = "REPLACE_ME_16BYT";

    public AppleCertificateWeb(UserContext me) {
        super(me);
    }

    /** The AES key of the stored APNs certificate password: the app property appleCertAesKey, else the default. */
    public static String getAppleCertAesKey() {
        String key = SDK.getAppAPI().getProperty("_bpm.platform", "appleCertAesKey");
        return UtilString.isEmpty(key) ? APPLE_CERT_AES_KEY : key;
    }

    /**
     * Canonical paths resolve ".." segments and links, so a name such as "../x" resolves outside
     * and yields false. The separator is added before the prefix test so that "/a/certX" does not
     * count as inside "/a/cert". The directory itself also yields false, and any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /***
     * 获取当前的p12证书
     * @param me
     * @return
     */
    public JSONObject getP12Info(UserContext me) {
        // A result appears only when the saved cert folder holds both a .p12 and a .pem file. If
        // several .p12 files are present, the last one listed is used.
        String p12path = null;

        String pwd = AWSPortalConf.getMobilePortalConfig().getiOSMDMPermPwd();
        DCContext dc = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "");

        boolean hasPem = false;
        try {
            // The stored password is Base64 of AES ciphertext under getAppleCertAesKey(), the same
            // form saveCertificate writes. Decryption happens before any file check, so a missing
            // or undecodable password ends in the catch and returns null.
            pwd = new String(AES.decrypt(Base64.decodeBase64(pwd), getAppleCertAesKey()));
            File file = new File(dc.getFilePath());
            if (!file.exists()) {
                return null;
            }
            String[] filename = file.list();
            for (int i = 0; i < filename.length; i++) {
                DCContext dcFile = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", filename[i]);
                String filepath = dcFile.getFilePath();
                if (filename[i].endsWith(".p12")) {
                    p12path = filepath;
                }
                if (filename[i].endsWith(".pem")) {
                    hasPem = true;
                }
            }
            if (p12path != null && hasPem) {
                // The trim drops surrounding whitespace from the decrypted password before the
                // keystore is opened.
                return P12Reader.getP12Info(p12path, pwd.trim());
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return null;
    }
    
    public String getAppleCertificatePage() {
        Map<String, Object> _macroLibraries = new HashMap<String, Object>();
        _macroLibraries.put("sid", super.getContext().getSessionId());
        String appleId = AWSPortalConf.getMobilePortalConfig().getAppleId();
		boolean isCreate = AWSPortalConf.getMobilePortalConfig().isApnsCreate();
		
		ResponseObject result = ResponseObject.newOkResponse();
        JSONObject json = getP12Info(getContext());
        if (json != null) {
            result.put("data", json);
        }
        _macroLibraries.put("iscert", json != null);
        _macroLibraries.put("appleId", appleId);
        _macroLibraries.put("isCreate", isCreate);
        _macroLibraries.put("result", result.toString());
        if (json != null) {
            Date toDate = UtilDate.parse(json.getString("toDate"));
            // Whole days left, truncated toward zero. A toDate 36 hours ahead gives 1, 12 hours
            // past gives 0, and 36 hours past gives -1. The int product 86,400,000 does not
            // overflow.
            long day = (toDate.getTime() - System.currentTimeMillis()) / (24 * 3600 * 1000);
            _macroLibraries.put("expires", day);
        }
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.applecertificate.htm", _macroLibraries);
    }
    
	/**
	 * 保存当前的证书和profile证书
	 * @param me
	 * @param filename
	 * @param appleid
	 * @param pwd
	 * @param flag
	 * @param xd
	 * @return
	 */
	public String saveCertificate(UserContext me, String filename, String appleid, String pwd, String flag, String xd) {
		// Only the path check returns early. Each failed copy marks the response as an error but
		// the remaining copies and the profile build still run. Only the flag value "create" sets
		// isCreate, which is stored with the Apple ID.
		ResponseObject ro = ResponseObject.newOkResponse();
		boolean isCreate = false;
		if (flag.equals("create")) {
			isCreate = true;
		}
		String certName = "MDMApns.pem";
		DCContext source = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", filename);
		DCContext sourceDir = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "");
		// The caller-supplied file name has to resolve inside the tmp cert folder before anything
		// is copied. Whatever its uploaded name, it is saved as MDMApns.pem.
		if (!isInsideDir(sourceDir.getFilePath(), source.getFilePath())) {
			ro.err("pem文件拷贝失败");
			return ro.toString();
		}
		DCContext target = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", certName);
		if (!DCUtil.copyDCFile(source, target)) {
			ro.err("pem文件拷贝失败");
		}
		//拷贝p12文件
		source = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "MDMApns.p12");
		target = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "MDMApns.p12");
		if (!DCUtil.copyDCFile(source, target)) {
			ro.err("P12文件拷贝失败");
		}
		// private.key is copied only for "0". For other values the key already saved in the
		// mobileportal folder stays, which matches createPlist and createP12 reading it from there
		// when given "xd".
		if (xd.equals("0")) {
			//拷贝密钥文件
			source = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "private.key");
			target = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "private.key");
			if (!DCUtil.copyDCFile(source, target)) {
				ro.err("密钥文件拷贝失败");
			}
		}
		//拷贝apple plist文件
		source = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "APN_PLIST.xml");
		target = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "APN_PLIST.xml");
		if (!DCUtil.copyDCFile(source, target)) {
			ro.err("APN_PLIST.xml文件拷贝失败");
		}
		source = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "customer.der");
		target = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "customer.der");
		if (!DCUtil.copyDCFile(source, target)) {
			ro.err("customer.der文件拷贝失败");
		}
		//创建mobileconfig文件
		DCContext pemdc = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "");
		DCContext apnsdc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "MDMApns.p12");
		String path = AppleMDMConstant.MOBILE_CONFIG_TPL_PATH; //模板的路径
		String newPath = pemdc.getFilePath() + "MDM.mobileconfig"; // 生成mobileconfig文件的路径
		String p12Path = apnsdc.getFilePath();  //p12文件的路径

		String uid = UUIDGener.getUUID();
		ConfigModifiUtils cmu = new ConfigModifiUtils();
		String identifier = "";
		try {
			// "0" makes a fresh identifier from a random UUID. Any other value reuses the
			// PayloadIdentifier of the MDM.mobileconfig already at newPath, and if that file
			// cannot be loaded the method ends in the catch.
			if (xd.equals("0")) {
				identifier = "com.evvalio.byod.mdm." + uid;
			} else {
				MobileConfigGenerator generator = new MobileConfigGenerator();
				generator.loadConfig(newPath);
				CommonCfg c = generator.getConfigCommon();
				identifier = c.getPayloadIdentifier();
			}
			// The template is loaded first and saveConfig writes last, overwriting the file the
			// identifier may have been read from.
			cmu.loadConfig(path, identifier, "MDM", "Apple MDM");
			cmu.configP12(p12Path, pwd, "MDMApns.p12", "MDMApns.p12");
			// The password is stored encrypted in the form getP12Info decrypts: AES under
			// getAppleCertAesKey(), then Base64.
			String encryPwd = new String(Base64.encode(AES.encrypt(pwd.getBytes(), getAppleCertAesKey())));
			// The encrypted password and Apple ID are stored before the profile is saved, so a
			// failure in the following steps still leaves them updated.
			PortalConfig.getInstance().setMobileValue(appleid, encryPwd, isCreate);
			cmu.configPortalCA();
			cmu.configRootCAByPath(ConfigConst.DIR_CONFIG_ROOT + "server_root.cer");
			// The MDM payload always gets the new UUID, even when the profile identifier was
			// reused.
			cmu.configMDM("com.evvalio.byod.mdm." + uid);
			cmu.saveConfig(newPath);
			// Both branches run on a background thread so the response returns without waiting.
			// Non-"0" reloads ProfileManager before installing, while "0" schedules the expiry job
			// instead.
			if (!xd.equals("0")) {
				ProfileManager.reload();
				Runnable runnable = new InstallProfileRunnable(null);
				Thread thread = new Thread(runnable);
				thread.setName("AWS-Install-RootProfile-" + this.getContext().getUID());
				thread.start();
			} else {
				// 延迟后创建证书过期检查任务
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// An interrupt only logs and then creates the expiry job without the
							// full ten-second delay.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						CertExpireUtil.createExpireJob();
					}
				});
				thread.setName("AWS-Install-RootProfile-" + this.getContext().getUID());
				thread.start();
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
			ro.err(e);
		}
		return ro.toString();
	}
    
	/**
	 * 生成der, plist文件
	 * @param xd
	 * @return
	 */
	public String createPlist(String xd) {
		// The response stays OK with no "data" when key or DER generation fails or throws. Only a
		// false result from the plist encoding sets an error, so callers need to check for "data".
		ResponseObject ro = ResponseObject.newOkResponse();
		
		DCContext dc = DCUtil.createTempFileContext("_bpm.platform","mobile","cert", "");
		String newPrivateKeyPath = dc.getPath() + "private.key";
		// Only the exact value "xd" moves the key path into the saved folder, unlike
		// saveCertificate, which tests for "0".
		if (xd.equals("xd")) {
			DCContext dc2 = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "");
			newPrivateKeyPath = dc2.getPath() + "private.key";
		}
		String newDerPath = dc.getPath() + "customer.der";
		String encodePath = dc.getPath() + "APN_PLIST.xml";

		String p12Path = AppleMDMConstant.VENDOR_P12_PATH;
		String mdmPemPath = AppleMDMConstant.MDM_PEM_PATH;
		String intermediatePemPath = AppleMDMConstant.INTERMEDIATE_PEM_PATH;
		String rootPemPath = AppleMDMConstant.ROOT_PEM_PATH;
	
		GenerateKeyAndDer gcsr = GenerateKeyAndDer.getInstance();
		Principal prin = new Principal("Customer APNs", "AWS", "Evvalio", null, null, "CN");
		boolean derCreated = false;
		try {
			derCreated = gcsr.getDer(prin, newPrivateKeyPath, newDerPath);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		if (derCreated) {
			try {
				boolean isok = GeneratePlistEncode.getPlistEncode(p12Path, newDerPath, mdmPemPath, intermediatePemPath, rootPemPath, encodePath);
				if (isok) {
					// The URL is built for APN_PLIST.xml in the tmp cert folder, the same file
					// saveCertificate later copies.
					DCContext urldc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "APN_PLIST.xml");
					String url = urldc.getDownloadURL();
					ro.put("data", url);

				} else  {
					ro.err();
				}

			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		
		return ro.toString();
	}
	
	/**
	 * 创建P12证书文件和密钥文件
	 * @param pwd
	 * @param mdmCertPemName
	 * @param flag
	 * @return
	 */
	public String createP12(String pwd, String mdmCertPemName,String flag) {
		// When conversion returns false without throwing, the response stays OK with null data. A
		// thrown conversion error gives "错误的证书" and a failed read gives "获取证书信息失败".
		ResponseObject ro = ResponseObject.newOkResponse();
		
		DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "");
		String keyFile = dc.getPath() + "private.key";  //通过新建csr形成的密钥文件
		// With "xd" the key comes from the saved folder, while the PEM and the output p12 stay in
		// the tmp folder.
		if (flag.equals("xd")) {
			DCContext dc2 = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "");
			keyFile = dc2.getPath() + "private.key";
		}
		String cerFile = dc.getPath() + mdmCertPemName;
		String resFile = dc.getPath() + "MDMApns.p12";
		// mdmCertPemName must name a file inside the tmp cert folder, and the folder itself is
		// rejected.
		if (mdmCertPemName == null || !isInsideDir(dc.getPath(), cerFile)) {
			ro = ResponseObject.newErrResponse("错误的证书");
			return ro.toString();
		}
	
		JSONObject json = null;
		boolean canCreateP12 = false;
		try {
			// Writes MDMApns.p12, the fixed name saveCertificate copies, under the alias
			// "mdmcustomer".
			canCreateP12 = GenerateP12File.convertPEMToPKCS12(keyFile, cerFile, pwd, resFile, "mdmcustomer");
		} catch (Exception e) {
			canCreateP12 = false;
			ro = ResponseObject.newErrResponse("错误的证书");
			e.printStackTrace(System.err);
		}

		if (canCreateP12) {
			try {
				json = P12Reader.getP12Info(resFile, pwd);
			} catch (Exception e) {
				ro = ResponseObject.newErrResponse("获取证书信息失败");
				e.printStackTrace(System.err);
			}
		}
		// "data" is set even on an error response. It holds null whenever the p12 was not created
		// or could not be read.
		ro.put("data", json);
		return ro.toString();
	}
	
	/**
	 * 删除证书
	 * @return
	 */
	public String deleteCert() {
		ResponseObject result = ResponseObject.newOkResponse();
		DCContext dc = new DCContext(super.getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "");
		try {
			if (dc != null) {
				//卸载profile文件
				DCContext pemdc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", "MDM.mobileconfig");
				if (pemdc.existFile()) {
					MobileConfigGenerator generator = new MobileConfigGenerator();
					generator.loadConfig(pemdc.getFilePath());
					CommonCfg c = generator.getConfigCommon();
					Thread thread = new Thread(new UninstallProfileRunnable(c.getPayloadIdentifier()));
					thread.setName("AWS-Uninstall-RootProfile-" + this.getContext().getUID());
					thread.start();
				}

				//删除证书文件
				String filePath = dc.getFilePath();
				File file = new File(filePath);
				String[] filename = file.list();
				for (int i = 0; i < filename.length; i++) {
					// Every file except .p12 files is deleted. Because getP12Info needs a .pem,
					// the leftover p12 alone makes the page report no certificate.
					if (!filename[i].endsWith(".p12")) {
						DCContext dc1  =new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "cert", filename[i]);
						if (!dc1.delete()) {
							// A failed delete marks the response as an error but the loop
							// continues with the other files.
							result.err();
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged, so the response keeps whatever state the loop left it
			// in.
			e.printStackTrace(System.err);
		}

		return result.toString();
	}

	
}
