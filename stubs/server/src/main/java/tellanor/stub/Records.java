/*
 * Answers the app's pet-record actions: register binds each action name in Server.API to a
 * handler, and the handlers read request fields, look rows up in the Db tables and Catalogue.data,
 * and return either a Resp.ok payload or a Resp.fail title and text. A vet links an existing owner
 * in two calls: the search stores a pending code row, and the associate call needs that row unless
 * the pair is already linked, then removes it. Prescribed medicines live inside the "medicines"
 * array of a prescription entry, so editing or deleting one first finds the entry that holds the
 * medicine id. Pet and medicine edits fill the result of Db.copy and merge its entries into the
 * stored row only when validation gives no refusal. Saving or deleting a vaccination or deworming
 * answers the pet's rebuilt history, sorted latest first.
 */
package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A vet's pet owners and pets, and each pet's medical records: prescriptions, reports, diagnoses, vaccinations and
 * dewormings. Tables: "owners" (PetOwner JSON, made by Accounts.newOwner), "vet_owners" (vet_id, pet_owner_id: the
 * owners in a vet's list), "owner_links" (an OTP a vet's search sent to an owner), "pets" (Pet JSON), "prescriptions"
 * (Prescription JSON without the vet's details, which are read from "vets" when answering), "medicines" (names typed
 * in prescriptions), "vaccinations" (one row a dose) and "dewormings" (RxDeworming JSON). The end of a consultation
 * adds a notification for the owner (Owners.notify).
 */
public class Records {
    private static final Random RANDOM = new Random();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register() {
        Server.API.put("pet-owner-list", Records::ownerList);
        Server.API.put("pet-owner-add", Records::addOwner);
        Server.API.put("pet-owner-search", Records::searchOwner);
        Server.API.put("pet-owner-associate", Records::associateOwner);
        Server.API.put("pet-list", Records::petList);
        Server.API.put("pet-breed-types", req -> Resp.ok(Resp.payload("pet_types", Catalogue.data.get("pet_types"))));
        Server.API.put("pet-add", Records::addPet);
        Server.API.put("pet-edit", Records::editPet);
        Server.API.put("pet-delete", Records::deletePet);
        Server.API.put("pet-details", req -> {
            JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
            return pet == null ? Resp.fail("Not found", "This pet is not registered.")
                    : Resp.ok(Resp.payload("pet_list", list(shownPet(pet))));
        });
        Server.API.put("end-consultation", Records::endConsultation);
        Server.API.put("prescription-history", Records::history);
        Server.API.put("prescription-medicine-predective", Records::predictMedicine);
        Server.API.put("prescription-add", req -> "report".equals(req.f("action_type")) || req.file("image") != null
                ? addReport(req) : addMedicineByVet(req));
        Server.API.put("prescription-add-pet-owner", Records::addMedicineByOwner);
        Server.API.put("prescription-medicine-edit", req -> editMedicine(req, false));
        Server.API.put("prescription-medicine-edit-pet-owner", req -> editMedicine(req, true));
        Server.API.put("prescription-medicine-delete", req -> deleteMedicine(req, false));
        Server.API.put("prescription-medicine-delete-pet-owner", req -> deleteMedicine(req, true));
        Server.API.put("procedure-performed-update", Records::updateProcedure);
        Server.API.put("pet-owner-email-prescription", Records::emailPrescription);
        Server.API.put("prescription-delete", Records::deleteEntry);
        Server.API.put("edit-report", Records::editReport);
        Server.API.put("diagnosis-add", req -> saveDiagnosis(req, false));
        Server.API.put("diagnosis-edit", req -> saveDiagnosis(req, true));
        Server.API.put("vaccination-type-name", req -> Resp.ok(Resp.payload("vaccination_types", Catalogue.data.get("vaccination_types"))));
        Server.API.put("prescription-vaccination-add", req -> saveVaccination(req, false));
        Server.API.put("prescription-vaccination-edit", req -> saveVaccination(req, true));
        Server.API.put("prescription-vaccination-history", req -> Resp.ok(vaccinationHistory(req.f("pet_id"))));
        Server.API.put("prescription-vaccination-delete", Records::deleteVaccination);
        Server.API.put("deworming-list", req -> Resp.ok(Resp.payload("deworming_types", Catalogue.data.get("deworming_types"))));
        Server.API.put("prescription-deworming-add", req -> saveDeworming(req, false));
        Server.API.put("prescription-deworming-edit", req -> saveDeworming(req, true));
        Server.API.put("prescription-deworming-history", req -> Resp.ok(dewormingHistory(req.f("pet_id"))));
        Server.API.put("prescription-deworming-delete", Records::deleteDeworming);
    }

    // ---------------------------------------------------------------- owners

    private static Object ownerList(Req req) {
        if (Db.first("vets", "id", req.f("vet_id")) == null) {
            return Resp.fail("Not found", "This vet is not registered.");
        }
        List<JsonObject> owners = new ArrayList<>();
        for (JsonObject link : Db.where("vet_owners", "vet_id", req.f("vet_id"))) {
            JsonObject owner = Db.first("owners", "id", Db.s(link, "pet_owner_id"));
            if (owner != null) {
                owners.add(owner);
            }
        }
        // Last seen first; owners never seen come last.
        owners.sort(Comparator.comparing((JsonObject o) -> Db.s(o, "last_visited")).reversed());
        JsonArray out = new JsonArray();
        owners.forEach(o -> out.add(shownOwner(o)));
        return Resp.ok(Resp.payload("pet_owner_list", out));
    }

    /** A new owner made by a vet gets a password by mail and joins the vet's list. */
    private static Object addOwner(Req req) {
        if (Db.first("vets", "id", req.f("vet_id")) == null) {
            return Resp.fail("Not found", "This vet is not registered.");
        }
        if (!req.has("name") || !req.f("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || req.f("mobile").length() < 10) {
            return Resp.fail("Invalid details", "A name, a valid email and a mobile number of at least 10 digits are required.");
        }
        if (!Db.where("owners", o -> Db.s(o, "email").equalsIgnoreCase(req.f("email"))).isEmpty()
                || !Db.where("owners", "mobile", req.f("mobile")).isEmpty()) {
            return Resp.fail("Already registered",
                    "A pet owner with this email or mobile is already registered. Add them as an existing pet owner.");
        }
        String password = String.format("%08d", RANDOM.nextInt(100000000));
        JsonObject owner = Accounts.newOwner(req.f("name"), req.f("email"), req.f("mobile"), password, req.f("vet_id"));
        link(req.f("vet_id"), Db.s(owner, "id"));
        Admin.mail(req.f("email"), "Welcome to Tellanor",
                "Your vet has registered you. Sign in with your email or mobile and the password " + password + ".");
        return Resp.ok(Resp.payload("pet_owner", shownOwner(owner)), "Pet owner added", "The pet owner has been added.");
    }

    /** Finds an owner by email or mobile and mails them the code the vet must be told before linking them. */
    private static Object searchOwner(Req req) {
        String who = req.f("email_mobile");
        List<JsonObject> found = Db.where("owners", o -> !who.isEmpty()
                && (Db.s(o, "email").equalsIgnoreCase(who) || Db.s(o, "mobile").equals(who)));
        if (found.isEmpty()) {
            return Resp.fail("Not found", "No pet owner is registered with this email or mobile.");
        }
        JsonObject owner = found.get(0);
        if (linked(req.f("vet_id"), Db.s(owner, "id"))) {
            return Resp.fail("Already added", "This pet owner is already in your list.");
        }
        String otp = String.format("%04d", RANDOM.nextInt(10000));
        Db.where("owner_links", o -> Db.s(o, "vet_id").equals(req.f("vet_id"))
                && Db.s(o, "pet_owner_id").equals(Db.s(owner, "id"))).forEach(o -> Db.remove("owner_links", o));
        JsonObject pending = new JsonObject();
        pending.addProperty("vet_id", req.f("vet_id"));
        pending.addProperty("pet_owner_id", Db.s(owner, "id"));
        pending.addProperty("otp", otp);
        Db.insert("owner_links", pending);
        Admin.mail(Db.s(owner, "email"), "Verification code",
                "A vet asks to add you to their pet owners. Your verification code is " + otp + ".");
        JsonObject p = Resp.payload("pet_owner", shownOwner(owner));
        p.addProperty("otp", otp);
        return Resp.ok(p);
    }

    /** Links an owner the vet found by a search (whose code the app checked). */
    private static Object associateOwner(Req req) {
        JsonObject owner = Db.first("owners", "id", req.f("pet_owner_id"));
        if (owner == null) {
            return Resp.fail("Not found", "This pet owner is not registered.");
        }
        List<JsonObject> pending = Db.where("owner_links", o -> Db.s(o, "vet_id").equals(req.f("vet_id"))
                && Db.s(o, "pet_owner_id").equals(req.f("pet_owner_id")));
        if (!linked(req.f("vet_id"), req.f("pet_owner_id"))) {
            if (pending.isEmpty()) {
                return Resp.fail("Not verified", "Search the pet owner and verify the code first.");
            }
            link(req.f("vet_id"), req.f("pet_owner_id"));
        }
        pending.forEach(o -> Db.remove("owner_links", o));
        return Resp.ok(Resp.payload("pet_owner", shownOwner(owner)), "Pet owner added", "The pet owner has been added.");
    }

    private static boolean linked(String vetId, String ownerId) {
        return !Db.where("vet_owners", o -> Db.s(o, "vet_id").equals(vetId) && Db.s(o, "pet_owner_id").equals(ownerId)).isEmpty();
    }

    private static void link(String vetId, String ownerId) {
        JsonObject l = new JsonObject();
        l.addProperty("vet_id", vetId);
        l.addProperty("pet_owner_id", ownerId);
        Db.insert("vet_owners", l);
    }

    private static JsonObject shownOwner(JsonObject owner) {
        JsonObject o = Accounts.shown(owner);
        o.remove("otp");
        return o;
    }

    // ---------------------------------------------------------------- pets

    private static Object petList(Req req) {
        if (Db.first("owners", "id", req.f("pet_owner_id")) == null) {
            return Resp.fail("Not found", "This pet owner is not registered.");
        }
        JsonArray out = new JsonArray();
        List<JsonObject> pets = Db.where("pets", "pet_owner_id", req.f("pet_owner_id"));
        for (int i = pets.size() - 1; i >= 0; i--) {
            out.add(shownPet(pets.get(i)));
        }
        return Resp.ok(Resp.payload("pet_list", out));
    }

    private static Object addPet(Req req) {
        JsonObject owner = Db.first("owners", "id", req.f("pet_owner_id"));
        if (owner == null) {
            return Resp.fail("Not found", "This pet owner is not registered.");
        }
        JsonObject pet = new JsonObject();
        pet.addProperty("id", Db.id());
        pet.addProperty("pet_owner_id", req.f("pet_owner_id"));
        String refused = setPetDetails(pet, req);
        if (refused != null) {
            return Resp.fail("Invalid details", refused);
        }
        pet.addProperty("created_by", req.f("created_by"));
        pet.addProperty("vet_id", req.f("vet_id"));
        pet.addProperty("created_on", LocalDate.now().toString());
        pet.addProperty("last_visited", "");
        pet.addProperty("description", "");
        if (req.file("image") != null) {
            Owners.setProfileImage(pet, req.file("image"));
        }
        Db.insert("pets", pet);
        JsonObject p = Resp.payload("pet", shownPet(pet));
        p.add("pet_list", list(shownPet(pet)));
        return Resp.ok(p, "Pet added", "The pet has been added.");
    }

    /** Name, date of birth, type, breed, weight, neutered and gender from the request; a refusal text, or null. */
    private static String setPetDetails(JsonObject pet, Req req) {
        JsonObject type = byId(Catalogue.data.getAsJsonArray("pet_types"), req.f("pet_type_id"));
        JsonObject breed = type == null ? null : byId(type.getAsJsonArray("breed_types"), req.f("breed_type_id"));
        if (!req.has("name")) {
            return "The pet's name is required.";
        }
        if (breed == null) {
            return "Choose a pet type and one of its breeds.";
        }
        if (!req.f("gender").equals("male") && !req.f("gender").equals("female")) {
            return "Choose the pet's gender.";
        }
        String dob = req.has("date_of_birth") ? req.f("date_of_birth") : "0000-00-00";
        if (!dob.equals("0000-00-00") && (date(dob) == null || date(dob).isAfter(LocalDate.now()))) {
            return "The date of birth must be a past date.";
        }
        double weight;
        try {
            weight = req.has("weight") ? Double.parseDouble(req.f("weight")) : 0;
        } catch (NumberFormatException e) {
            return "The weight must be a number.";
        }
        pet.addProperty("name", req.f("name"));
        pet.addProperty("date_of_birth", dob);
        pet.addProperty("pet_type_id", Db.s(type, "id"));
        pet.addProperty("pet_type", Db.s(type, "type"));
        pet.addProperty("breed_type_id", Db.s(breed, "id"));
        pet.addProperty("breed_type", Db.s(breed, "type"));
        pet.addProperty("weight", String.format(Locale.US, "%.2f", weight));
        pet.addProperty("neutered_spayed", "1".equals(req.f("neutered_spayed")) ? "1" : "0");
        pet.addProperty("gender", req.f("gender"));
        return null;
    }

    private static Object editPet(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        if ("profile_image".equals(req.f("action_type"))) {
            if (req.file("image") == null) {
                return Resp.fail("No image", "Choose a picture of the pet.");
            }
            JsonObject p = new JsonObject();
            p.addProperty("image", Owners.setProfileImage(pet, req.file("image")));
            return Resp.ok(p, "Picture changed", "The pet's picture has been changed.");
        }
        JsonObject edited = Db.copy(pet);
        String refused = setPetDetails(edited, req);
        if (refused != null) {
            return Resp.fail("Invalid details", refused);
        }
        edited.entrySet().forEach(e -> pet.add(e.getKey(), e.getValue()));
        return Resp.ok(Resp.payload("pet_list", list(shownPet(pet))), "Pet updated", "The pet's details have been saved.");
    }

    /** The owner, or a vet with the owner in their list, deletes a pet and its records. */
    private static Object deletePet(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        String ownerId = Db.s(pet, "pet_owner_id");
        boolean allowed = "pet_owner".equals(req.f("deleted_by")) ? ownerId.equals(req.f("deleted_by_id"))
                : linked(req.f("deleted_by_id"), ownerId);
        if (!allowed) {
            return Resp.fail("Not allowed", "You cannot delete this pet.");
        }
        Db.remove("pets", pet);
        Owners.petDeleted(req.f("pet_id"));
        for (String table : new String[]{"prescriptions", "vaccinations", "dewormings"}) {
            Db.where(table, "pet_id", req.f("pet_id")).forEach(o -> Db.remove(table, o));
        }
        return Resp.ok(null, "Pet deleted", Db.s(pet, "name") + " has been deleted.");
    }

    private static JsonObject shownPet(JsonObject pet) {
        JsonObject o = Db.copy(pet);
        o.addProperty("pet_owner_name", Db.s(Db.first("owners", "id", Db.s(pet, "pet_owner_id")), "name"));
        return o;
    }

    /** Marks the visit on the pet and its owner and tells the owner. */
    private static Object endConsultation(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        String now = LocalDateTime.now().format(TIME);
        pet.addProperty("last_visited", now);
        JsonObject owner = Db.first("owners", "id", Db.s(pet, "pet_owner_id"));
        if (owner != null) {
            owner.addProperty("last_visited", now);
        }
        Owners.notify(Db.s(pet, "pet_owner_id"), "pet_owner_end_consultation", "Consultation ended",
                "The consultation of " + Db.s(pet, "name") + " has ended.", list(shownPet(pet)));
        return Resp.ok(null, "Consultation ended", "The consultation has ended.");
    }

    // ---------------------------------------------------------------- medical history

    /** The pet's history, latest first, each entry with its vet's details. */
    private static Object history(Req req) {
        List<JsonObject> entries = Db.where("prescriptions", "pet_id", req.f("pet_id"));
        entries.sort(Comparator.comparing((JsonObject o) -> Db.s(o, "prescription_date"))
                .thenComparing(o -> Long.parseLong(Db.s(o, "id"))).reversed());
        JsonArray out = new JsonArray();
        entries.forEach(o -> out.add(shownEntry(o)));
        JsonObject p = Resp.payload("medical_history", out);
        p.addProperty("total_pages", 1);
        return Resp.ok(p);
    }

    /** An entry as the app reads it: with the vet's name, clinic, qualification and clinic vets. */
    private static JsonObject shownEntry(JsonObject entry) {
        JsonObject o = Db.copy(entry);
        JsonObject vet = Db.first("vets", "id", Db.s(entry, "vet_id"));
        for (String k : new String[]{"clinic_name", "name", "email", "mobile", "profile_image", "qualification", "education"}) {
            o.addProperty(k, Db.s(vet, k));
        }
        JsonElement subs = vet == null ? null : vet.get("vet_subordinates_list");
        o.add("vet_subordinates_list", subs == null || subs.isJsonNull() ? new JsonArray() : subs.deepCopy());
        return o;
    }

    private static Object predictMedicine(Req req) {
        String text = req.f("text").toLowerCase(Locale.US);
        JsonArray out = new JsonArray();
        List<JsonElement> all = new ArrayList<>();
        Catalogue.data.getAsJsonArray("medicines").forEach(all::add);
        all.addAll(Db.all("medicines"));
        for (JsonElement m : all) {
            if (Db.s(m.getAsJsonObject(), "name").toLowerCase(Locale.US).contains(text)) {
                out.add(m.deepCopy());
            }
        }
        return Resp.ok(Resp.payload("predictive_medicine", out));
    }

    /** The medicine of a request: a known one by id, or one by the typed name (kept for later suggestions). */
    private static JsonObject medicineOf(Req req) {
        if ("exist".equals(req.f("medicine_type"))) {
            JsonObject m = byId(Catalogue.data.getAsJsonArray("medicines"), req.f("medicine_id"));
            return m != null ? m : Db.first("medicines", "id", req.f("medicine_id"));
        }
        if (!req.has("medicine_name")) {
            return null;
        }
        for (JsonElement e : Catalogue.data.getAsJsonArray("medicines")) {
            if (Db.s(e.getAsJsonObject(), "name").equalsIgnoreCase(req.f("medicine_name"))) {
                return e.getAsJsonObject();
            }
        }
        List<JsonObject> used = Db.where("medicines", o -> Db.s(o, "name").equalsIgnoreCase(req.f("medicine_name")));
        if (!used.isEmpty()) {
            return used.get(0);
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", Db.id());
        m.addProperty("name", req.f("medicine_name"));
        return Db.insert("medicines", m);
    }

    /** Fills a prescribed medicine from the request; a refusal text, or null. */
    private static String setMedicine(JsonObject rx, Req req) {
        if (!req.f("per_day_dose").matches("[1-9]\\d*") || !req.f("frequency").matches("[1-9]\\d*")) {
            return "The times a day and the number of days must be whole numbers.";
        }
        try {
            if (Double.parseDouble(req.f("dose_quantity")) <= 0) {
                return "The dose must be more than zero.";
            }
        } catch (NumberFormatException e) {
            return "The dose must be a number.";
        }
        JsonObject medicine = medicineOf(req);
        if (medicine == null) {
            return "Choose or type the medicine.";
        }
        rx.addProperty("medicine_id", Db.s(medicine, "id"));
        rx.addProperty("medicines_name", Db.s(medicine, "name"));
        rx.addProperty("dose_quantity", req.f("dose_quantity"));
        rx.addProperty("doses", "ml".equals(req.f("doses")) ? "ml" : "tablet");
        rx.addProperty("per_day_dose", req.f("per_day_dose"));
        rx.addProperty("frequency", req.f("frequency"));
        rx.addProperty("meal", "after".equals(req.f("meal")) ? "after" : "before");
        rx.addProperty("description", req.f("description"));
        return null;
    }

    /** A new medicine row from the request, or a refusal answer. */
    private static Object newMedicine(Req req, String createdBy) {
        JsonObject rx = new JsonObject();
        rx.addProperty("id", Db.id());
        rx.addProperty("created_by", createdBy);
        String refused = setMedicine(rx, req);
        return refused == null ? rx : Resp.fail("Invalid medicine", refused);
    }

    private static JsonObject newEntry(String type, JsonObject pet, String vetId, String createdBy, String date) {
        JsonObject e = new JsonObject();
        e.addProperty("id", Db.id());
        e.addProperty("type", type);
        e.addProperty("pet_id", Db.s(pet, "id"));
        e.addProperty("pet_owner_id", Db.s(pet, "pet_owner_id"));
        e.addProperty("created_by", createdBy);
        e.addProperty("vet_id", vetId);
        e.addProperty("prescription_date", date);
        e.addProperty("time_stamp", LocalDateTime.now().format(TIME));
        e.addProperty("procedure_performed", "");
        e.add("medicines", new JsonArray());
        return e;
    }

    /**
     * A vet writes one prescription a day for a pet: the medicines of the same day go into it. A prescription is
     * written on the day it is dated.
     */
    private static Object addMedicineByVet(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (Db.first("vets", "id", req.f("vet_id")) == null || pet == null) {
            return Resp.fail("Not found", "This vet or pet is not registered.");
        }
        if (!LocalDate.now().toString().equals(req.f("prescription_date"))) {
            return Resp.fail("Wrong date", "A prescription can only be written for today.");
        }
        Object rx = newMedicine(req, "vet");
        if (((JsonObject) rx).has("success")) {
            return rx;
        }
        List<JsonObject> today = Db.where("prescriptions", o -> "medicine".equals(Db.s(o, "type"))
                && Db.s(o, "pet_id").equals(req.f("pet_id")) && Db.s(o, "vet_id").equals(req.f("vet_id"))
                && Db.s(o, "prescription_date").equals(req.f("prescription_date")));
        JsonObject entry = today.isEmpty()
                ? Db.insert("prescriptions", newEntry("medicine", pet, req.f("vet_id"), "vet", req.f("prescription_date")))
                : today.get(0);
        entry.getAsJsonArray("medicines").add((JsonObject) rx);
        return Resp.ok(Resp.payload("medical_history", list(shownEntry(entry))));
    }

    /** An owner adds a medicine to a prescription of their pet, or starts one of their own. */
    private static Object addMedicineByOwner(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null || !Db.s(pet, "pet_owner_id").equals(req.f("pet_owner_id"))) {
            return Resp.fail("Not found", "This pet is not registered to you.");
        }
        JsonObject entry = null;
        if (req.has("prescription_id")) {
            entry = Db.first("prescriptions", "id", req.f("prescription_id"));
            if (entry == null || !Db.s(entry, "pet_id").equals(req.f("pet_id")) || !"medicine".equals(Db.s(entry, "type"))) {
                return Resp.fail("Not found", "This prescription does not exist.");
            }
        }
        Object rx = newMedicine(req, "pet_owner");
        if (((JsonObject) rx).has("success")) {
            return rx;
        }
        if (entry == null) {
            entry = Db.insert("prescriptions", newEntry("medicine", pet, "", "pet_owner", LocalDate.now().toString()));
        }
        entry.getAsJsonArray("medicines").add((JsonObject) rx);
        return Resp.ok(Resp.payload("medical_history", list(shownEntry(entry))));
    }

    /** The prescription holding a prescribed medicine, or null. */
    private static JsonObject entryOfMedicine(String medicineId) {
        for (JsonObject e : Db.all("prescriptions")) {
            if (medicineIn(e, medicineId) != null) {
                return e;
            }
        }
        return null;
    }

    private static JsonObject medicineIn(JsonObject entry, String medicineId) {
        JsonArray meds = entry.getAsJsonArray("medicines");
        if (meds != null) {
            for (JsonElement m : meds) {
                if (Db.s(m.getAsJsonObject(), "id").equals(medicineId)) {
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The prescription's vet changes any of its medicines; an owner (or a vet on the owner's behalf) only those the
     * owner added.
     */
    private static String refusedChange(JsonObject entry, JsonObject rx, Req req, boolean byOwner) {
        if (byOwner) {
            return Db.s(entry, "pet_owner_id").equals(req.f("pet_owner_id")) && "pet_owner".equals(Db.s(rx, "created_by"))
                    ? null : "Only medicines the pet owner added can be changed here.";
        }
        return Db.s(entry, "vet_id").equals(req.f("vet_id")) ? null : "Only the vet who wrote this prescription can change it.";
    }

    private static Object editMedicine(Req req, boolean byOwner) {
        JsonObject entry = entryOfMedicine(req.f("prescribe_medicine_id"));
        if (entry == null || !Db.s(entry, "id").equals(req.f("prescription_id"))) {
            return Resp.fail("Not found", "This medicine is not in the prescription.");
        }
        JsonObject rx = medicineIn(entry, req.f("prescribe_medicine_id"));
        String refused = refusedChange(entry, rx, req, byOwner);
        if (refused == null) {
            JsonObject edited = Db.copy(rx);
            refused = setMedicine(edited, req);
            if (refused == null) {
                edited.entrySet().forEach(e -> rx.add(e.getKey(), e.getValue()));
            }
        }
        return refused != null ? Resp.fail("Not saved", refused)
                : Resp.ok(Resp.payload("medicines", list(rx)), "Medicine updated", "The medicine has been updated.");
    }

    /** Removes a medicine; a prescription left with nothing in it goes too. */
    private static Object deleteMedicine(Req req, boolean byOwner) {
        JsonObject entry = entryOfMedicine(req.f("prescribe_medicine_id"));
        if (entry == null) {
            return Resp.fail("Not found", "This medicine is not in any prescription.");
        }
        JsonObject rx = medicineIn(entry, req.f("prescribe_medicine_id"));
        String refused = refusedChange(entry, rx, req, byOwner);
        if (refused != null) {
            return Resp.fail("Not deleted", refused);
        }
        entry.getAsJsonArray("medicines").remove(rx);
        if (entry.getAsJsonArray("medicines").isEmpty() && Db.s(entry, "procedure_performed").isEmpty()) {
            Db.remove("prescriptions", entry);
        }
        return Resp.ok(null, "Medicine deleted", "The medicine has been deleted.");
    }

    private static Object updateProcedure(Req req) {
        JsonObject entry = Db.first("prescriptions", "id", req.f("prescription_id"));
        if (entry == null || !Db.s(entry, "vet_id").equals(req.f("vet_id"))) {
            return Resp.fail("Not saved", "Only the vet who wrote this prescription can record the procedure.");
        }
        entry.addProperty("procedure_performed", req.f("procedure_performed"));
        return Resp.ok(null, "Saved", "The procedure performed has been saved.");
    }

    /** No mail server here: each mail is kept (operator call "mails"). */
    private static Object emailPrescription(Req req) {
        JsonObject entry = Db.first("prescriptions", "id", req.f("prescription_id"));
        if (entry == null || !"medicine".equals(Db.s(entry, "type"))) {
            return Resp.fail("Not found", "This prescription does not exist.");
        }
        List<String> to = new ArrayList<>();
        for (String a : req.f("user_email").split(",")) {
            if (!a.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Resp.fail("Invalid email", "\"" + a.trim() + "\" is not a valid email.");
            }
            to.add(a.trim());
        }
        JsonObject pet = Db.first("pets", "id", Db.s(entry, "pet_id"));
        StringBuilder body = new StringBuilder("Prescription of " + Db.s(pet, "name") + ", " + Db.s(entry, "prescription_date"));
        JsonObject vet = Db.first("vets", "id", Db.s(entry, "vet_id"));
        if (vet != null) {
            body.append(", by Dr. ").append(Db.s(vet, "name")).append(" (").append(Db.s(vet, "clinic_name")).append(")");
        }
        for (JsonElement e : entry.getAsJsonArray("medicines")) {
            JsonObject m = e.getAsJsonObject();
            body.append("\n").append(Db.s(m, "medicines_name")).append(": ").append(Db.s(m, "dose_quantity")).append(" ")
                    .append(Db.s(m, "doses")).append(", ").append(Db.s(m, "per_day_dose")).append(" a day for ")
                    .append(Db.s(m, "frequency")).append(" days, ").append(Db.s(m, "meal")).append(" meal. ")
                    .append(Db.s(m, "description"));
        }
        if (!Db.s(entry, "procedure_performed").isEmpty()) {
            body.append("\nProcedure performed: ").append(Db.s(entry, "procedure_performed"));
        }
        for (String a : to) {
            Admin.mail(a, "Prescription of " + Db.s(pet, "name"), body.toString());
        }
        return Resp.ok(null, "Email sent", "The prescription has been sent to " + String.join(", ", to) + ".");
    }

    /**
     * Deletes a history entry (prescription, report or diagnosis) made by a user of the asking type; a vet deletes
     * a prescription only on the day it was written.
     */
    private static Object deleteEntry(Req req) {
        JsonObject entry = Db.first("prescriptions", "id", req.f("prescription_id"));
        if (entry == null) {
            return Resp.fail("Not found", "This record does not exist.");
        }
        if (!Db.s(entry, "created_by").equals(req.f("user_type"))) {
            return Resp.fail("Not allowed", "You can only delete records you added.");
        }
        if ("medicine".equals(Db.s(entry, "type")) && "vet".equals(req.f("user_type"))
                && !LocalDate.now().toString().equals(Db.s(entry, "prescription_date"))) {
            return Resp.fail("Not allowed", "A prescription can only be deleted on the day it was written.");
        }
        Db.remove("prescriptions", entry);
        String what = "report".equals(Db.s(entry, "type")) ? "report" : "diagnosis".equals(Db.s(entry, "type"))
                ? "diagnosis report" : "prescription";
        return Resp.ok(null, "Deleted", "The " + what + " has been deleted.");
    }

    /** A report file; it is served back at its file_path. */
    private static Object addReport(Req req) {
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null || !Db.s(pet, "pet_owner_id").equals(req.f("pet_owner_id"))) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        if (req.file("image") == null || !req.has("report_name") || date(req.f("prescription_date")) == null) {
            return Resp.fail("Invalid report", "A report needs a name, a date and a file.");
        }
        if (date(req.f("prescription_date")).isAfter(LocalDate.now())) {
            return Resp.fail("Invalid report", "The report date cannot be in the future.");
        }
        if ("vet".equals(req.f("created_by")) && Db.first("vets", "id", req.f("vet_id")) == null) {
            return Resp.fail("Not found", "This vet is not registered.");
        }
        JsonObject entry = newEntry("report", pet, req.f("vet_id"), req.f("created_by"), req.f("prescription_date"));
        JsonObject report = new JsonObject();
        report.addProperty("file_path", Server.saveFile(req.file("image")));
        report.addProperty("report_type", "file".equals(req.f("report_type")) ? "file" : "image");
        report.addProperty("report_description", req.f("report_description"));
        report.addProperty("report_name", req.f("report_name"));
        entry.add("reports", report);
        Db.insert("prescriptions", entry);
        return Resp.ok(Resp.payload("medical_history", list(shownEntry(entry))), "Report uploaded", "The report has been uploaded.");
    }

    private static Object editReport(Req req) {
        JsonObject entry = Db.first("prescriptions", "id", req.f("prescription_id"));
        if (entry == null || !"report".equals(Db.s(entry, "type"))) {
            return Resp.fail("Not found", "This report does not exist.");
        }
        if (!Db.s(entry, "created_by").equals(req.f("user_type"))) {
            return Resp.fail("Not allowed", "You can only rename reports you added.");
        }
        if (!req.has("report_name")) {
            return Resp.fail("Invalid name", "The report name is required.");
        }
        entry.getAsJsonObject("reports").addProperty("report_name", req.f("report_name"));
        return Resp.ok(null, "Report renamed", "The report has been renamed.");
    }

    private static final String[][] DIAGNOSIS_FIELDS = {{"client_comment", "client_comment"},
            {"primary_diagnosis", "primary_diagnosis"}, {"diffrential_diagnosis", "diffrential"},
            {"tentetive_diagnosis", "tentetive"}, {"final_diagnosis", "final"}, {"next_visit_note", "next_visit_note"}};

    /** Adds or edits a vet's diagnosis report; at least one of its notes is written. */
    private static Object saveDiagnosis(Req req, boolean edit) {
        JsonObject entry = edit ? Db.first("prescriptions", "id", req.f("prescription_id")) : null;
        boolean any = false;
        for (String[] f : DIAGNOSIS_FIELDS) {
            any |= req.has(f[0]);
        }
        if (!any) {
            return Resp.fail("Empty report", "Write at least one of the diagnosis notes.");
        }
        JsonObject diagnosis;
        if (!edit) {
            JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
            if (pet == null || Db.first("vets", "id", req.f("vet_id")) == null) {
                return Resp.fail("Not found", "This vet or pet is not registered.");
            }
            entry = Db.insert("prescriptions", newEntry("diagnosis", pet, req.f("vet_id"), "vet", LocalDate.now().toString()));
            diagnosis = new JsonObject();
            diagnosis.addProperty("id", Db.id());
            diagnosis.addProperty("prescription_id", Db.s(entry, "id"));
            diagnosis.addProperty("pet_id", Db.s(entry, "pet_id"));
            diagnosis.addProperty("pet_owner_id", Db.s(entry, "pet_owner_id"));
            diagnosis.addProperty("created_on", Db.s(entry, "prescription_date"));
            diagnosis.addProperty("time_stamp", Db.s(entry, "time_stamp"));
            diagnosis.addProperty("name", req.f("name"));
            diagnosis.addProperty("vet_id", req.f("vet_id"));
            diagnosis.addProperty("is_deleted", "0");
            entry.add("diagnosis", diagnosis);
        } else {
            diagnosis = entry == null ? null : entry.getAsJsonObject("diagnosis");
            if (diagnosis == null || !Db.s(diagnosis, "id").equals(req.f("diagnosis_id"))) {
                return Resp.fail("Not found", "This diagnosis report does not exist.");
            }
            if (!Db.s(entry, "vet_id").equals(req.f("vet_id"))) {
                return Resp.fail("Not allowed", "Only the vet who wrote this report can change it.");
            }
        }
        for (String[] f : DIAGNOSIS_FIELDS) {
            diagnosis.addProperty(f[1], req.f(f[0]));
        }
        return Resp.ok(Resp.payload("medical_history", list(shownEntry(entry))), "Saved", "The diagnosis report has been saved.");
    }

    // ---------------------------------------------------------------- vaccinations and dewormings

    /**
     * Checks the dates of a dose: given on a past day or today, next due on that day or later; a refusal text, or
     * null.
     */
    private static String refusedDates(String enterDate, String dueDate) {
        LocalDate enter = date(enterDate);
        LocalDate due = date(dueDate);
        if (enter == null || due == null) {
            return "Enter both dates.";
        }
        if (enter.isAfter(LocalDate.now())) {
            return "The date given cannot be in the future.";
        }
        return due.isBefore(enter) ? "The next due date cannot come before the date given." : null;
    }

    /** Adds or edits a vaccination dose; answers the pet's vaccinations. */
    private static Object saveVaccination(Req req, boolean edit) {
        JsonObject dose = edit ? Db.first("vaccinations", "id", req.f("prescribe_vaccination_id")) : null;
        if (edit && dose == null) {
            return Resp.fail("Not found", "This vaccination does not exist.");
        }
        JsonObject type = byId(Catalogue.data.getAsJsonArray("vaccination_types"), req.f("vaccination_type_id"));
        JsonObject name = type == null ? null : byId(type.getAsJsonArray("vaccination_names"), req.f("vaccination_name_id"));
        if (name == null) {
            return Resp.fail("Unknown vaccination", "Choose a vaccination type and one of its vaccinations.");
        }
        String refused = refusedDates(req.f("enter_date"), req.f("due_date"));
        if (refused != null) {
            return Resp.fail("Invalid dates", refused);
        }
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        if (dose == null) {
            if (Db.first("vets", "id", req.f("vet_id")) == null) {
                return Resp.fail("Not found", "This vet is not registered.");
            }
            dose = new JsonObject();
            dose.addProperty("id", Long.parseLong(Db.id()));
            dose.addProperty("vet_id", req.f("vet_id"));
            dose.addProperty("pet_id", req.f("pet_id"));
            dose.addProperty("pet_owner_id", Db.s(pet, "pet_owner_id"));
            Db.insert("vaccinations", dose);
        } else if (!Db.s(dose, "vet_id").equals(req.f("vet_id"))) {
            return Resp.fail("Not allowed", "Only the vet who recorded this vaccination can change it.");
        }
        dose.addProperty("vaccination_type_id", Db.s(type, "id"));
        dose.addProperty("vaccination_name_id", Db.s(name, "id"));
        dose.addProperty("vaccination_name", Db.s(name, "name"));
        dose.addProperty("enter_date", req.f("enter_date"));
        dose.addProperty("next_due_date", req.f("due_date"));
        dose.addProperty("time_stamp", LocalDateTime.now().format(TIME));
        return Resp.ok(vaccinationHistory(req.f("pet_id")), "Saved", "The vaccination has been saved.");
    }

    private static Object deleteVaccination(Req req) {
        JsonObject dose = Db.first("vaccinations", "id", req.f("prescribe_vaccination_id"));
        if (dose == null) {
            return Resp.fail("Not found", "This vaccination does not exist.");
        }
        if (!Db.s(dose, "vet_id").equals(req.f("vet_id"))) {
            return Resp.fail("Not allowed", "Only the vet who recorded this vaccination can delete it.");
        }
        Db.remove("vaccinations", dose);
        return Resp.ok(vaccinationHistory(Db.s(dose, "pet_id")), "Deleted", "The vaccination has been deleted.");
    }

    /** The pet's doses grouped by vaccination type, each type's doses latest first. */
    private static JsonObject vaccinationHistory(String petId) {
        JsonArray out = new JsonArray();
        for (JsonElement t : Catalogue.data.getAsJsonArray("vaccination_types")) {
            String typeId = Db.s(t.getAsJsonObject(), "id");
            List<JsonObject> doses = Db.where("vaccinations", o -> Db.s(o, "pet_id").equals(petId)
                    && Db.s(o, "vaccination_type_id").equals(typeId));
            if (doses.isEmpty()) {
                continue;
            }
            JsonObject group = new JsonObject();
            group.addProperty("id", typeId);
            group.addProperty("pet_id", petId);
            group.addProperty("pet_owner_id", Db.s(doses.get(0), "pet_owner_id"));
            group.addProperty("vaccination_type_id", typeId);
            group.addProperty("vaccination_type", Db.s(t.getAsJsonObject(), "type"));
            group.add("vaccination_names", latestFirst(doses));
            out.add(group);
        }
        return Resp.payload("vaccination_history", out);
    }

    /** Adds or edits a deworming; answers the pet's dewormings. */
    private static Object saveDeworming(Req req, boolean edit) {
        JsonObject row = edit ? Db.first("dewormings", "id", req.f("prescribe_deworming_id")) : null;
        if (edit && row == null) {
            return Resp.fail("Not found", "This deworming does not exist.");
        }
        JsonObject name = byId(Catalogue.data.getAsJsonArray("deworming_types"), req.f("deworming_id"));
        if (name == null) {
            return Resp.fail("Unknown deworming", "Choose a deworming from the list.");
        }
        String refused = refusedDates(req.f("enter_date"), req.f("due_date"));
        if (refused != null) {
            return Resp.fail("Invalid dates", refused);
        }
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (pet == null || (row != null && !Db.s(row, "pet_id").equals(req.f("pet_id")))) {
            return Resp.fail("Not found", "This pet or deworming is not registered.");
        }
        if (row == null) {
            if (Db.first("vets", "id", req.f("vet_id")) == null) {
                return Resp.fail("Not found", "This vet is not registered.");
            }
            row = new JsonObject();
            row.addProperty("id", Long.parseLong(Db.id()));
            row.addProperty("vet_id", req.f("vet_id"));
            row.addProperty("pet_id", req.f("pet_id"));
            row.addProperty("pet_owner_id", Db.s(pet, "pet_owner_id"));
            row.addProperty("created_on", LocalDate.now().toString());
            Db.insert("dewormings", row);
        }
        row.addProperty("deworming_id", Long.parseLong(Db.s(name, "id")));
        row.addProperty("name", Db.s(name, "name"));
        row.addProperty("enter_date", req.f("enter_date"));
        row.addProperty("next_due_date", req.f("due_date"));
        row.addProperty("time_stamp", LocalDateTime.now().format(TIME));
        return Resp.ok(dewormingHistory(req.f("pet_id")), "Saved", "The deworming has been saved.");
    }

    /** Its vet deletes a deworming on the day it was recorded. */
    private static Object deleteDeworming(Req req) {
        JsonObject row = Db.first("dewormings", "id", req.f("prescribe_deworming_id"));
        if (row == null) {
            return Resp.fail("Not found", "This deworming does not exist.");
        }
        if (!Db.s(row, "vet_id").equals(req.f("vet_id")) || !LocalDate.now().toString().equals(Db.s(row, "created_on"))) {
            return Resp.fail("Not allowed", "A deworming can only be deleted by its vet on the day it was recorded.");
        }
        Db.remove("dewormings", row);
        return Resp.ok(dewormingHistory(Db.s(row, "pet_id")), "Deleted", "The deworming has been deleted.");
    }

    private static JsonObject dewormingHistory(String petId) {
        return Resp.payload("deworming_history", latestFirst(Db.where("dewormings", "pet_id", petId)));
    }

    /** Rows by the date given, latest first; the later recorded first on the same day. */
    private static JsonArray latestFirst(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject o) -> Db.s(o, "enter_date"))
                .thenComparing(o -> Long.parseLong(Db.s(o, "id"))).reversed());
        JsonArray out = new JsonArray();
        rows.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject byId(JsonArray items, String id) {
        if (items != null) {
            for (JsonElement e : items) {
                if (Db.s(e.getAsJsonObject(), "id").equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonArray list(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** A yyyy-MM-dd date, or null. */
    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (Exception e) {
            return null;
        }
    }
}
