/*
 * Holds the variable part of every HttpResponse. Gson fills each field whose JSON key appears in
 * the payload object and leaves every other field at its default: null for objects and lists, 0
 * for the int counts. One class serves every endpoint, so a caller must know which keys its call
 * returns and check the matching fields for null before use. A key whose JSON shape differs from
 * the field's declared type, such as an object where a list is declared, makes Gson fail the whole
 * parse.
 */
package com.tellanor.droid.controller.webservice;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.pojo.DewormingName;
import com.tellanor.droid.model.pojo.Gallery;
import com.tellanor.droid.model.pojo.GeneratedInvoice;
import com.tellanor.droid.model.pojo.Medicine;
import com.tellanor.droid.model.pojo.NotificationLog;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetCertificate;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.PetType;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.pojo.RxDeworming;
import com.tellanor.droid.model.pojo.RxMedicine;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TaxCharge;
import com.tellanor.droid.model.reminders.MedicationReminder;
import com.tellanor.droid.model.reminders.NonMedicationReminder;
import com.tellanor.droid.model.vaccination.RxVaccination;
import com.tellanor.droid.model.vaccination.VaccinationType;
import com.tellanor.droid.model.vet.BillingDetail;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetSubordinate;

import java.util.ArrayList;

public class Payload {
    @SerializedName("vet")
    public Vet vet;
    /**
     * A single vet and a list of vets arrive under different keys; a reply that has only one of
     * them leaves the other null.
     */
    @SerializedName("vet_list")
    public ArrayList<Vet> vetList;
    @SerializedName("predictive_qualification")
    public ArrayList<Qualification> qualifications;
    @SerializedName("pet_list")
    public ArrayList<Pet> pets;
    @SerializedName("predictive_medicine")
    public ArrayList<Medicine> predictedMedicineList;
    @SerializedName("pet_types")
    public ArrayList<PetType> petTypes;
    @SerializedName("pet")
    public Pet pet;
    @SerializedName("pet_owner_list")
    public ArrayList<PetOwner> petOwners;
    @SerializedName("pet_owner")
    public PetOwner petOwner;
    @SerializedName("medicines")
    public ArrayList<RxMedicine> rxMedicines;
    @SerializedName("vaccination_types")
    public ArrayList<VaccinationType> vaccinationTypes;

    @SerializedName("deworming_types")
    public ArrayList<DewormingName> dewormingNames;
    /**
     * These three keys all parse into NonMedicationReminder lists. The deworming key here is a
     * reminder list, separate from deworming_types and deworming_history.
     */
    @SerializedName("deworming")
    public ArrayList<NonMedicationReminder> dewormingReminders;
    @SerializedName("follow_up")
    public ArrayList<NonMedicationReminder> followupReminders;
    @SerializedName("vaccination")
    public ArrayList<NonMedicationReminder> vaccinationReminders;
    @SerializedName("vet_subordinates_list")
    public ArrayList<VetSubordinate> vetSubordinates;
    @SerializedName("subscription_list")
    public ArrayList<SubscriptionPlan> subscriptionPlanArrayList;
    /**
     * Read as a list even though the name suggests a single record, so the JSON value must be an
     * array.
     */
    @SerializedName("subscription_details")
    public ArrayList<SubscriptionPlan> subscriptionDetail;
    /**
     * Read from the general total_pages key, so any reply carrying that key sets it. It stays 0
     * when the key is absent, which the caller cannot tell apart from a real zero.
     */
    @SerializedName("total_pages")
    public int totalMedicalHistoryPages;
    @SerializedName("medical_history")
    public ArrayList<Prescription> medicalHistory;
    @SerializedName("vaccination_history")
    public ArrayList<RxVaccination> rxVaccinationsList;
    @SerializedName("deworming_history")
    public ArrayList<RxDeworming> rxDewormingList;
    @SerializedName("medication")
    public ArrayList<MedicationReminder> medicationReminders;
    @SerializedName("notification_list")
    public ArrayList<NotificationLog> notificationLogs;
    /**
     * The general keys description and image are bound to pet fields, so any payload with those
     * keys fills them.
     */
    @SerializedName("description")
    public String petDescription;
    @SerializedName("certificate")
    public ArrayList<PetCertificate> petCertificates;
    @SerializedName("image")
    public String petProfileImage;
    /**
     * Gson matches the key exactly as spelled, gallary, so the JSON must use that spelling.
     */
    @SerializedName("gallary")
    public ArrayList<Gallery> galleries;
    /**
     * Bound to the general count key and left at 0 when that key is absent.
     */
    @SerializedName("count")
    public int matingSearchResultCount;
    @SerializedName("invoice_details")
    public GeneratedInvoice generatedInvoice;
    @SerializedName("invoice_list")
    public ArrayList<GeneratedInvoice> generatedInvoices;
    /**
     * Held as a String; if the JSON holds a number, Gson converts it to its decimal text.
     */
    @SerializedName("invoice_id")
    public String generatedInvoiceId;
    @SerializedName("tax_and_commission_details")
    public TaxCharge taxCharge;

    /**
     * billing_items and predictive_items share the BillingItem type but arrive under separate keys
     * and fill separate lists.
     */
    @SerializedName("billing_items")
    public ArrayList<BillingItem> billingItems;

    @SerializedName("predictive_items")
    public ArrayList<BillingItem> predictiveBillingItem;

    /**
     * Held as text; if the JSON holds a number, Gson converts it to its decimal string.
     */
    @SerializedName("otp")
    public String petOwnerVerificationOtp;

    /**
     * Left at 0 when the key is missing, the same value as no unread notifications.
     */
    @SerializedName("unread_notifications_count")
    public int notificationUnreadCount;

    @SerializedName("billing_details")
    public BillingDetail billingDetail;



}
