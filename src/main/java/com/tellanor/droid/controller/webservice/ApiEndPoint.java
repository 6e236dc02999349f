/*
 * Declares the Retrofit service for the app's backend: each method maps one server path to a
 * Call<HttpResponse>, and Retrofit builds the request when an implementation made from this
 * interface runs that call against a base URL set elsewhere. Most methods are form-encoded POSTs
 * that send each entry of the given map as a form field, so the caller picks the field names and
 * values. The multipart methods instead fix each field name in a @Part annotation and can add a
 * file part. Every reply is read into the same HttpResponse envelope. Several paths are shared by
 * more than one method, which then differ only in encoding or in the fields they send.
 */
package com.tellanor.droid.controller.webservice;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * A returned Call sends nothing until execute or enqueue is invoked on it, and each Call runs only
 * once; use clone to send the same request again.
 */
public interface ApiEndPoint {

    /**
     * Keys and values go into the body exactly as they are in the map. Retrofit throws when
     * building the request if the map is null or holds a null key or value, so callers must put
     * only non-null entries.
     */
    @FormUrlEncoded
    @POST("vet-mobile-registration")
    Call<HttpResponse> registrationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-forgot-password")
    Call<HttpResponse> forgotPassword(@FieldMap Map<String, String> mapData);

    /**
     * Vet and pet-owner logins use separate paths with the same map signature, so sending the
     * wrong map to either one still compiles and only fails at the server.
     */
    @FormUrlEncoded
    @POST("vet-mobile-login")
    Call<HttpResponse> loginViaAppForVet(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-owner-mobile-login")
    Call<HttpResponse> loginViaAppForPetOwner(@FieldMap Map<String, String> mapData);


    @FormUrlEncoded
    @POST("validate-email-mobile")
    Call<HttpResponse> validateEmailOrPhoneNoApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-list")
    Call<HttpResponse> petListApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-details")
    Call<HttpResponse> vetDetailApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("qualification-predective")
    Call<HttpResponse> qualificationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("location-update")
    Call<HttpResponse> updateLocationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("end-consultation")
    Call<HttpResponse> endConsultationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-breed-types")
    Call<HttpResponse> petTypesAndBreedsApiCall(@FieldMap Map<String, String> mapData);

    @Multipart
    @POST("pet-add")
    Call<HttpResponse> addPetApiCall(@Part("pet_owner_id") RequestBody pet_owner_id,
                                     @Part("name") RequestBody name,
                                     @Part("date_of_birth") RequestBody date_of_birth,
                                     @Part("pet_type_id") RequestBody pet_type_id,
                                     @Part("breed_type_id") RequestBody breed_type_id,
                                     @Part("weight") RequestBody weight,
                                     @Part("neutered_spayed") RequestBody neutered_spayed,
                                     @Part("gender") RequestBody gender,
                                     @Part("created_by") RequestBody created_by,
                                     @Part("vet_id") RequestBody vet_id,
                                     @Part MultipartBody.Part profileImage);

    /**
     * Posts to the same path as updatePetBasicDetailApiCall; the two requests differ only in the
     * action_type value and in which parts are sent, here just the pet id and an image.
     */
    @Multipart
    @POST("pet-edit")
    Call<HttpResponse> updatePetImageApiCall(@Part("pet_id") RequestBody pet_id,
                                             @Part("action_type") RequestBody action_type,
                                             @Part MultipartBody.Part profileImage);

    /**
     * The annotation, not the Java parameter name, sets the field name, so the first argument is
     * sent as pet_id.
     */
    @Multipart
    @POST("pet-edit")
    Call<HttpResponse> updatePetBasicDetailApiCall(@Part("pet_id") RequestBody pet_owner_id,
                                                   @Part("action_type") RequestBody action_type,
                                                   @Part("name") RequestBody name,
                                                   @Part("date_of_birth") RequestBody date_of_birth,
                                                   @Part("pet_type_id") RequestBody pet_type_id,
                                                   @Part("breed_type_id") RequestBody breed_type_id,
                                                   @Part("weight") RequestBody weight,
                                                   @Part("neutered_spayed") RequestBody neutered_spayed,
                                                   @Part("gender") RequestBody gender);


    @FormUrlEncoded
    @POST("pet-owner-list")
    Call<HttpResponse> petOwnerListApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-associate-list")
    Call<HttpResponse> petOwnerVetListApiCall(@FieldMap Map<String, String> mapData);


    @FormUrlEncoded
    @POST("prescription-medicine-predective")
    Call<HttpResponse> medicinePredictiveApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Shares its path with addPrescriptionApiCall, but this call is multipart and carries a file,
     * while that one is a form-encoded map. The caller's report_type and action_type values go
     * with the file in the same request.
     */
    @Multipart
    @POST("prescription-add")
    Call<HttpResponse> uploadReportApiCall(@Part("vet_id") RequestBody vet_id,
                                           @Part("pet_owner_id") RequestBody pet_owner_id,
                                           @Part("pet_id") RequestBody pet_id,
                                           @Part("created_by") RequestBody created_by,
                                           @Part("action_type") RequestBody action_type,
                                           @Part("report_type") RequestBody report_type,
                                           @Part("report_description") RequestBody report_description,
                                           @Part("prescription_date") RequestBody prescription_date,
                                           @Part("report_name") RequestBody report_name,
                                           @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("prescription-add")
    Call<HttpResponse> addPrescriptionApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-medicine-delete")
    Call<HttpResponse> deleteMedicineApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-medicine-edit")
    Call<HttpResponse> editPrescriptionApiCall(@FieldMap Map<String, String> mapData);

    /**
     * These three mirror the delete, edit and add medicine calls above but use the pet-owner
     * paths, with the same form-map signature, so choosing the wrong method still compiles.
     */
    @FormUrlEncoded
    @POST("prescription-medicine-delete-pet-owner")
    Call<HttpResponse> medicineDeleteByPetOwnerApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-medicine-edit-pet-owner")
    Call<HttpResponse> editPrescriptionByPetOwnerApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-add-pet-owner")
    Call<HttpResponse> addPrescriptionByPetOwnerApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-delete")
    Call<HttpResponse> deletePrescriptionApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Same path and map type as deletePrescriptionApiCall; the two calls differ only in what the
     * caller puts in the map.
     */
    @FormUrlEncoded
    @POST("prescription-delete")
    Call<HttpResponse> deleteReportApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-history")
    Call<HttpResponse> prescriptionHistoryApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("edit-report")
    Call<HttpResponse> editReportNameApiCall(@FieldMap Map<String, String> mapData);

    //Vaccination Api Calls
    @FormUrlEncoded
    @POST("vaccination-type-name")
    Call<HttpResponse> getVaccinationListApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Add, edit, history and delete for vaccinations each have their own path, and the deworming
     * group below follows the same layout.
     */
    @FormUrlEncoded
    @POST("prescription-vaccination-add")
    Call<HttpResponse> addVaccinationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-vaccination-edit")
    Call<HttpResponse> editVaccinationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-vaccination-history")
    Call<HttpResponse> vaccinationHistoryApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-vaccination-delete")
    Call<HttpResponse> deleteVaccinationApiCall(@FieldMap Map<String, String> mapData);


    //Deworming Api Calls
    @FormUrlEncoded
    @POST("deworming-list")
    Call<HttpResponse> getDewormingListApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-deworming-add")
    Call<HttpResponse> addDewormingApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-deworming-edit")
    Call<HttpResponse> editDewormingApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-deworming-history")
    Call<HttpResponse> dewormingHistoryApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("prescription-deworming-delete")
    Call<HttpResponse> deleteDewormingApiCall(@FieldMap Map<String, String> mapData);


    @FormUrlEncoded
    @POST("reminder-list")
    Call<HttpResponse> getReminderListApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Non-medication and medication reminders are added and edited through separate paths, each
     * taking a form map whose fields the caller supplies.
     */
    @FormUrlEncoded
    @POST("reminder-add")
    Call<HttpResponse> addNonMedicationReminderApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("reminder-edit")
    Call<HttpResponse> editNonMedicationReminderApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("reminder-add-medication")
    Call<HttpResponse> addMedicationReminderApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST(" reminder-edit-medication")
    Call<HttpResponse> editMedicationReminderApiCall(@FieldMap Map<String, String> mapData);

    /**
     * A single delete path serves both kinds of reminder, unlike the separate add and edit paths
     * above.
     */
    @FormUrlEncoded
    @POST("reminder-delete")
    Call<HttpResponse> deleteReminderApiCall(@FieldMap Map<String, String> mapData);



    @FormUrlEncoded
    @POST("notification-list")
    Call<HttpResponse> notificationLogApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-mobile-logout")
    Call<HttpResponse> logout(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-like-dislike")
    Call<HttpResponse> likeDislikePetApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("update-device")
    Call<HttpResponse> refreshDeviceTokenApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Two notification paths take the same map type, one for a status change and one ending in
     * complete, so the caller's choice of method sets the path.
     */
    @FormUrlEncoded
    @POST("notification-change-status-complete")
    Call<HttpResponse> clearNotificationApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("notification-change-status")
    Call<HttpResponse> notificationStatusApiCall(@FieldMap Map<String, String> mapData);

    //Vet Mate Making
    @FormUrlEncoded
    @POST("pet-list-mate-making")
    Call<HttpResponse> getMateMakingPetApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-request-list")
    Call<HttpResponse> mateMakingRequestApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-accepted-list")
    Call<HttpResponse> acceptedRequestApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-owner-associate")
    Call<HttpResponse> associatePetOwnerApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-accept-reject-request")
    Call<HttpResponse> acceptRejectRequestApiCall(@FieldMap Map<String, String> mapData);


    //Vet Mate Making Pet Details
    @FormUrlEncoded
    @POST("pet-details")
    Call<HttpResponse> getPetDetailApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-show-image-certificate")
    Call<HttpResponse> getPetGalleryDetailApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-flag-generate")
    Call<HttpResponse> flagGenerateApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-edit-profile-password")
    Call<HttpResponse> vetEditProfileApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Every text field here is a RequestBody, so rank and type travel as text.
     * updateGalleryImageRankApiCall changes the rank later through a plain form post, without a
     * file.
     */
    @Multipart
    @POST("pet-upload-image-certificate")
    Call<HttpResponse> addGalleryImageAndCertificateApiCall(@Part("pet_id") RequestBody pet_id,
                                                            @Part("type") RequestBody type,
                                                            @Part("rank") RequestBody rank,
                                                            @Part("description") RequestBody description,
                                                            @Part MultipartBody.Part galleryImage);

    /**
     * The id is sent under the field name gallary_id, spelled as in the annotation, whatever the
     * Java parameter is called.
     */
    @Multipart
    @POST("pet-edit-image-certificate")
    Call<HttpResponse> editGalleryImageAndCertificateApiCall(@Part("gallary_id") RequestBody gallery_id,
                                                            @Part("type") RequestBody type,
                                                            @Part MultipartBody.Part galleryImage);


    /**
     * Posts to the same path as vetEditProfileApiCall with the same map type, so only the map's
     * contents separate a password change from a profile edit.
     */
    @FormUrlEncoded
    @POST("vet-edit-profile-password")
    Call<HttpResponse> changePasswordApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-edit-image-rank")
    Call<HttpResponse> updateGalleryImageRankApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-owner-add")
    Call<HttpResponse> addPetOwnerApiCall(@FieldMap Map<String, String> mapData);

    /**
     * Finds a pet owner by email or mobile for the vet (fields email_mobile, vet_id). Answers
     * payload.petOwner and payload.petOwnerVerificationOtp ("otp").
     */
    @FormUrlEncoded
    @POST("pet-owner-search")
    Call<HttpResponse> searchPetOwnerApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("pet-delete")
    Call<HttpResponse> deletePetApiCall(@FieldMap Map<String, String> mapData);

    /**
     * All three billing-detail methods post multipart to one path. This one sends only the text
     * fields; the next adds logo_image as a file part; updateVetSignatureImageApi sends only the
     * ids and a signature file.
     */
    @Multipart
    @POST("vet-update-billing-details")
    Call<HttpResponse> updateVetBasicBillingDetailApi(@Part("vet_id") RequestBody vet_id,
                                                      @Part("action_type") RequestBody action_type,
                                                      @Part("billing_name") RequestBody billing_name,
                                                      @Part("billing_address") RequestBody billing_address,
                                                      @Part("tin") RequestBody tin,
                                                      @Part("cin") RequestBody cin);


    /**
     * Identical to updateVetBasicBillingDetailApi except for the extra file part. Passing null for
     * logo_image makes Retrofit omit it, so the two requests then carry the same parts.
     */
    @Multipart
    @POST("vet-update-billing-details")
    Call<HttpResponse> updateVetBillingDetailApi(@Part("vet_id") RequestBody vet_id,
                                                      @Part("action_type") RequestBody action_type,
                                                      @Part("billing_name") RequestBody billing_name,
                                                      @Part("billing_address") RequestBody billing_address,
                                                      @Part("tin") RequestBody tin,
                                                      @Part("cin") RequestBody cin,
                                                 @Part MultipartBody.Part logo_image);


    /**
     * Only vet_id and action_type go with the file, so this request leaves the billing name,
     * address and tax fields out.
     */
    @Multipart
    @POST("vet-update-billing-details")
    Call<HttpResponse> updateVetSignatureImageApi(@Part("vet_id") RequestBody vet_id,
                                                      @Part("action_type") RequestBody action_type,
                                                      @Part MultipartBody.Part signatureImage);



    @FormUrlEncoded
    @POST("vet-add-subordinates")
    Call<HttpResponse> addVetSubordinateApiCall(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("vet-edit-subordinates")
    Call<HttpResponse> editVetSubordinateApiCall(@FieldMap Map<String, String> mapData);
    @FormUrlEncoded
    @POST("vet-delete-subordinates")
    Call<HttpResponse> deleteVetSubordinateApiCall(@FieldMap Map<String, String> mapData);


    @FormUrlEncoded
    @POST("vet-add-bank-account")
    Call<HttpResponse> vetBankAccountAddApi(@FieldMap Map<String, String> mapData);


    @FormUrlEncoded
    @POST("show-billing-medicines")
    Call<HttpResponse> getBillingItemApi(@FieldMap Map<String, String> mapData);

    /**
     * Every billing-item call below is a form-encoded POST; add, edit and delete use separate
     * paths, and the caller puts the item fields in the map.
     */
    @FormUrlEncoded
    @POST("predictive-billing-medicine")
    Call<HttpResponse> predictiveBillingItemApi(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("add-billing-medicines")
    Call<HttpResponse> addBillingItemApi(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("edit-billing-medicines")
    Call<HttpResponse> editBillingItemApi(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("delete-billing-medicines")
    Call<HttpResponse> deleteBillingItemApi(@FieldMap Map<String, String> mapData);

    @FormUrlEncoded
    @POST("generate-invoice-goods")
    Call<HttpResponse> generateInvoiceApi(@FieldMap Map<String, String> mapData);

    //note: Generated Invoice API's id placed below in next section
    @FormUrlEncoded
    @POST("procedure-performed-update")
    Call<HttpResponse> procedurePerformedUpdateApi(@FieldMap Map<String, String> stringStringMap);


    @FormUrlEncoded
    @POST("diagnosis-add")
    Call<HttpResponse> diagnosisReportAddApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("diagnosis-edit")
    Call<HttpResponse> diagnosisReportEditApi(@FieldMap Map<String, String> stringStringMap);


    @FormUrlEncoded
    @POST("pet-owner-email-prescription")
    Call<HttpResponse> emailPrescriptionApiCall(@FieldMap Map<String, String> stringStringMap);

    /**
     * Three methods post to this same path with the same map type: profile update,
     * password-with-otp update and password change differ only in the fields the caller sends.
     */
    @FormUrlEncoded
    @POST("pet-owner-edit-profile-password-otp")
    Call<HttpResponse> updatePetOwnerProfileApiCall(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("pet-owner-edit-profile-password-otp")
    Call<HttpResponse> updatePetOwnerProfilePasswordOtpApiCall(@FieldMap Map<String, String> stringStringMap);


    @FormUrlEncoded
    @POST("pet-owner-edit-profile-password-otp")
    Call<HttpResponse> changePetOwnerPasswordApiCall(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("subscription-plan-list")
    Call<HttpResponse> getSubscriptionPlanApi(@FieldMap Map<String, String> stringStringMap);

    /**
     * Card and cash subscription payments go to separate paths that take the same form map.
     */
    @FormUrlEncoded
    @POST("subscription-payment-card")
    Call<HttpResponse> captureAndTransferAmountApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("subscription-payment-cash")
    Call<HttpResponse> updateCashSubscriptionPlanApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("subscription-details")
    Call<HttpResponse> currentSubscriptionApi(@FieldMap Map<String, String> stringStringMap);

    /**
     * Invoice details, send, cancel and the invoice list each use their own path. All four take a
     * form map like the generate call above.
     */
    @FormUrlEncoded
    @POST("details-invoice-goods")
    Call<HttpResponse> getGeneratedInvoiceDetailApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("send-invoice-goods")
    Call<HttpResponse> sendInvoiceApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("cancel-invoice-goods")
    Call<HttpResponse> cancelInvoiceApi(@FieldMap Map<String, String> stringStringMap);

    @FormUrlEncoded
    @POST("list-invoice-goods")
    Call<HttpResponse> getGeneratedInvoicesApi(@FieldMap Map<String, String> stringStringMap);




    /**
     * The only GET, and the only method that takes a plain String. The leading slash makes
     * Retrofit resolve the path against the host root of the base URL, dropping any path the base
     * URL has. code is URL-encoded into that one segment, and a null code makes Retrofit throw
     * when building the request.
     */
    @GET("/{code}")
    Call<HttpResponse> validateIFSCCodeApi(@Path("code") String code);


}
