/*
 * Kind of a biometric sample; Gson sends the name FaceFromImage.
 */
package com.pelnenor.ncheck_personal.dataService.bo.common;

public enum IdentificationType {
    FaceFromImage
}
