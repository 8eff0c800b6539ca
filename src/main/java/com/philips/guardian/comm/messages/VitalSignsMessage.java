/*
 * Carries vital signs for one patient: records, parameters and images, with the operation as text
 * and a count of vital signs the client already holds. Simple XML maps the fields, and only
 * PatientId is required. Reading code gets the operation as an Operation value through
 * operationFromString, and images as a map of hash to decoded Bitmap through getImagesAndHashes,
 * which pairs the images and imageHashes lists by position.
 */
package com.philips.guardian.comm.messages;

import android.graphics.Bitmap;
import android.util.Log;

import com.philips.guardian.comm.messages.entities.VitalSignsParameter;
import com.philips.guardian.comm.messages.entities.VitalSignsRecord;
import com.philips.guardian.helper.BitmapHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = VitalSignsMessage.MESSAGE_TYPE)
public class VitalSignsMessage extends MessageBase implements Serializable {

	private static final String TAG = "VitalSignsMessage";

    public static final String MESSAGE_TYPE = "VitalSignsMessage";

	@Element(name = "PatientId")
	protected String patientId;

	@Element(name = "Operation", required = false)
	protected String operation;

	/**
	 * A primitive with required=false, so when the element is missing it stays 0.
	 */
	@Element(name = "ClientVitalSignsCount", required = false)
	protected int clientVitalSignsCount;

	@Element(name = "AreAllVitalSignsLoaded", required = false)
	protected boolean areAllVitalSignsLoaded;

	@ElementList(name = "Records", required = false)
	protected List<VitalSignsRecord> vitalSignsRecords;

	@ElementList(name = "Parameters", required = false)
	protected List<VitalSignsParameter> parameters;

	@ElementList(name = "Images", required = false)
	protected List<String> images;

	@ElementList(name = "ImageHashes", required = false)
	protected List<String> imageHashes;

	public int getClientVitalSignsCount() {
		return clientVitalSignsCount;
	}

	public void setClientVitalSignsCount(int clientVitalSignsCount) {
		this.clientVitalSignsCount = clientVitalSignsCount;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		// Converted on each call; an unknown or missing name gives null, not an exception.
		return operationFromString(operation);
	}

	/**
	 * @param operation
	 *            the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Creates and keeps an empty list when none was set or read, so callers can add records
	 * without a null check; getParameters has no such default and may return null.
	 */
	public List<VitalSignsRecord> getVitalSignsRecords() {
		if (vitalSignsRecords == null) {
			vitalSignsRecords = new ArrayList<>();
		}
		return vitalSignsRecords;
	}

	public void setVitalSignsRecords(List<VitalSignsRecord> vitalSignsRecords) {
		this.vitalSignsRecords = vitalSignsRecords;
	}

	/**
	 * Any exception from Operation.valueOf, such as for a null name, is caught, logged with the
	 * name and turned into null.
	 */
	private Operation operationFromString(String operationName) {
		try {
			return Operation.valueOf(operationName);
		} catch (Exception e) {
			Log.e(TAG, "error converting operation [" + operationName + "]");
			return null;
		}
	}

	public HashMap<String, Bitmap> getImagesAndHashes() {

		// The lists are paired by index, so both must be present, non-empty and the same length;
		// otherwise no image is decoded.
		if (images != null
				&& imageHashes != null
				&& images.size() == imageHashes.size()
				&& images.size() != 0
				&& imageHashes.size() != 0) {
			HashMap<String, Bitmap> result = new HashMap<>();
			int index = 0;
			// The image at the same index as each hash is decoded; for two hashes h1, h2 and
			// images {data, null} the result is h1 to the decoded bitmap and h2 to null.
			for (String imageHash : imageHashes) {

				String imageData = images.get(index);
				Bitmap image = null;
				if (imageData != null) {
					image = BitmapHelper.loadBitmap(
							imageData,
							null,
							1024);
				}
				// A repeated hash replaces the entry for the earlier one, so the map can hold
				// fewer entries than the lists.
				result.put(imageHash, image);
				index++;
			}
			return result;
		}
		// A fresh empty map for null, empty or mismatched lists, so callers never get null.
		return new HashMap<>();
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public void setImageHashes(List<String> imageHashes) {
		this.imageHashes = imageHashes;
	}

	public List<VitalSignsParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<VitalSignsParameter> parameters) {
		this.parameters = parameters;
	}


	public boolean areAllVitalSignsLoaded() {
		return areAllVitalSignsLoaded;
	}

	public VitalSignsMessage() {
	}

	/**
	 * The operation is kept as given and only checked when getOperation is called.
	 */
	public VitalSignsMessage(String id, String operation, String patientId) {
		super(id);
		this.operation = operation;
		this.patientId = patientId;
	}

	public VitalSignsMessage(String id, String operation, String patientId, int clientVitalSignsCount) {
		this(id, operation, patientId);
		this.clientVitalSignsCount = clientVitalSignsCount;
	}
}
