package com.obrenor.raapi.result;

import com.obrenor.raapi.dictionary.ICADictionary;

/**
 * Abstract class for result objects
 */
public abstract class OperationResult {
	/**
	 * Return code
	 */
	private long returnCode = 0;

	/**
	 * base error message
	 */	
	private String baseMessage = "";

	/**
	 * extended error message
	 */
	private String extMessage = "";

	boolean success = false;

	/**
	 * @return true for success, false for failure
	 */
	public boolean isSuccess() {
		if (returnCode == 0)
			return true;

		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
     * @return returnCode
     */
	public long getReturnCode() {
		return returnCode;
	}

	/**
     * @param ext
     *            extended error message
     */
	public void setExtMessage(String ext) {
		extMessage = ext;
	}

	/**
	 * @return error message
	 */
	public String getMessage() {

		return "信息码=[0x"
				+ getHexCode() 
				+ "]，信息=["
				+ baseMessage
				+ "]"
				+ ("".equals(extMessage) ? "" : ("[" + extMessage + "]"));

	}

	/**
	 * @return error message without extended message
	 */
	public String getBaseMessage() {
		return baseMessage;
	}

	/**
	 * @return extended error message
	 */
	public String getExtMessage() {
		return extMessage;
	}

	/**
	 * @return hex string of return code
	 */
	public String getHexCode() {
		ICADictionary dict = new ICADictionary();

		return dict.getHexCode(returnCode);
	}

	public void setReturnCode(long returnCode) {
		this.returnCode = returnCode;

		ICADictionary dict = new ICADictionary();
		baseMessage = dict.getMessage(returnCode);
	}

	public void setReturnCode(String hexCode) {
		ICADictionary dict = new ICADictionary();

		returnCode = dict.getLongCode(hexCode);
		baseMessage = dict.getMessage(returnCode);
	}
}
