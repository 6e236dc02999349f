package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Billing: the vet's billing items (table "billing_items", BillingItem JSON), invoices (table "invoices",
 * GeneratedInvoice JSON), the vet's invoice settings, bank account and clinic vets (kept on the vet row), and
 * subscriptions (plans and tax from the catalogue, payments in table "payments", the plan taken on the vet or
 * owner row).
 */
public class Billing {
    private static final Random RANDOM = new Random();
    private static final String IFSC = "[A-Z]{4}0[A-Z0-9]{6}";
    private static final int MAX_SUB_VETS = 4;

    static void register() {
        Server.API.put("predictive-billing-medicine", Billing::predictiveItems);
        Server.API.put("show-billing-medicines", Billing::showItems);
        Server.API.put("add-billing-medicines", req -> saveItem(req, false));
        Server.API.put("edit-billing-medicines", req -> saveItem(req, true));
        Server.API.put("delete-billing-medicines", Billing::deleteItem);
        Server.API.put("generate-invoice-goods", Billing::generateInvoice);
        Server.API.put("send-invoice-goods", Billing::sendInvoice);
        Server.API.put("cancel-invoice-goods", Billing::cancelInvoice);
        Server.API.put("details-invoice-goods", Billing::invoiceDetails);
        Server.API.put("list-invoice-goods", Billing::listInvoices);
        Server.API.put("vet-update-billing-details", Billing::updateBillingDetails);
        Server.API.put("vet-add-bank-account", Billing::addBankAccount);
        Server.API.put("vet-add-subordinates", req -> saveSubordinate(req, false));
        Server.API.put("vet-edit-subordinates", req -> saveSubordinate(req, true));
        Server.API.put("vet-delete-subordinates", Billing::deleteSubordinate);
        Server.API.put("subscription-plan-list", Billing::planList);
        Server.API.put("subscription-payment-card", Billing::payByCard);
        Server.API.put("subscription-payment-cash", Billing::payByCash);
        Server.API.put("subscription-details", Billing::subscriptionDetails);
    }

    // ---------------------------------------------------------------- billing items

    /**
     * The vet's items of one type, newest first. The consultation fee (an "other" item from the vet's own fee) is
     * made on the vet's first use, so it has the lowest id of the vet's items.
     */
    private static List<JsonObject> items(JsonObject vet, String type) {
        String vetId = Db.s(vet, "id");
        if (Db.where("billing_items", o -> vetId.equals(Db.s(o, "vet_id")) && o.has("consultation_fee")).isEmpty()) {
            JsonObject fee = new JsonObject();
            fee.addProperty("id", Db.id());
            fee.addProperty("vet_id", vetId);
            fee.addProperty("name", "Consultation Fee");
            fee.addProperty("type", "other");
            fee.addProperty("amount", money(number(Db.s(vet, "consultation_fee"), 0)));
            fee.addProperty("cgst", 0.0);
            fee.addProperty("sgst", 0.0);
            fee.addProperty("time_stamp", now());
            fee.addProperty("consultation_fee", true);
            Db.insert("billing_items", fee);
        }
        List<JsonObject> l = Db.where("billing_items", o -> vetId.equals(Db.s(o, "vet_id")) && type.equals(Db.s(o, "type")));
        Collections.reverse(l);
        return l;
    }

    private static Object predictiveItems(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        String text = req.f("name").toLowerCase(Locale.US);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : items(vet, req.f("type"))) {
            if (Db.s(o, "name").toLowerCase(Locale.US).contains(text)) {
                l.add(o);
            }
        }
        // Names that begin with the typed text come first.
        l.sort((a, b) -> Boolean.compare(!Db.s(a, "name").toLowerCase(Locale.US).startsWith(text),
                !Db.s(b, "name").toLowerCase(Locale.US).startsWith(text)));
        return Resp.ok(Resp.payload("predictive_items", array(l)));
    }

    private static Object showItems(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        String search = req.f("search").toLowerCase(Locale.US);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : items(vet, req.f("type"))) {
            if (Db.s(o, "name").toLowerCase(Locale.US).contains(search)) {
                l.add(o);
            }
        }
        JsonObject p = Resp.payload("billing_items", array(page(l, req)));
        p.addProperty("count", l.size());
        return Resp.ok(p);
    }

    private static Object saveItem(Req req, boolean edit) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        String type = req.f("type");
        if (!type.equals("medicine") && !type.equals("other")) {
            return Resp.fail("Billing item", "Unknown item type.");
        }
        List<JsonObject> mine = items(vet, type);
        JsonObject item = null;
        if (edit) {
            for (JsonObject o : mine) {
                if (Db.s(o, "id").equals(req.f("billing_medicine_id"))) {
                    item = o;
                }
            }
            if (item == null) {
                return Resp.fail("Billing item", "This item was not found.");
            }
        }
        String name = req.f("name");
        double amount = number(req.f("amount"), -1);
        double cgst = type.equals("medicine") ? number(req.f("cgst"), -1) : 0;
        double sgst = type.equals("medicine") ? number(req.f("sgst"), -1) : 0;
        if (name.isEmpty()) {
            return Resp.fail("Billing item", "Please enter the item name.");
        }
        if (amount <= 0) {
            return Resp.fail("Billing item", "The amount should be greater than zero.");
        }
        if (cgst < 0 || sgst < 0 || (type.equals("medicine") && req.f("unit").isEmpty())) {
            return Resp.fail("Billing item", "Please enter CGST, SGST and unit.");
        }
        for (JsonObject o : mine) {
            if (o != item && Db.s(o, "name").equalsIgnoreCase(name)) {
                return Resp.fail("Billing item", "An item with this name already exists.");
            }
        }
        if (item == null) {
            item = new JsonObject();
            item.addProperty("id", Db.id());
            item.addProperty("vet_id", Db.s(vet, "id"));
            item.addProperty("type", type);
            Db.insert("billing_items", item);
        }
        item.addProperty("name", name);
        item.addProperty("amount", money(amount));
        item.addProperty("cgst", cgst);
        item.addProperty("sgst", sgst);
        item.addProperty("unit", type.equals("medicine") ? req.f("unit") : "");
        item.addProperty("time_stamp", now());
        if (item.has("consultation_fee")) {
            vet.addProperty("consultation_fee", money(amount));
        }
        JsonArray one = new JsonArray();
        one.add(item);
        return Resp.ok(Resp.payload("billing_items", one), "Billing item", edit ? "Item updated." : "Item added.");
    }

    private static Object deleteItem(Req req) {
        List<JsonObject> l = Db.where("billing_items", o -> Db.s(o, "id").equals(req.f("billing_medicine_id"))
                && Db.s(o, "vet_id").equals(req.f("vet_id")));
        if (l.isEmpty()) {
            return Resp.fail("Billing item", "This item was not found.");
        }
        if (l.get(0).has("consultation_fee")) {
            return Resp.fail("Billing item", "The consultation fee cannot be deleted.");
        }
        Db.remove("billing_items", l.get(0));
        return Resp.ok(null, "Billing item", "Item deleted.");
    }

    // ---------------------------------------------------------------- invoices

    /**
     * Numbers and keeps an invoice. Each line keeps the list price under "amount" and its total: goods (list price
     * + CGST + SGST) x quantity less the discount percent, never below 0; other items their amount.
     */
    private static Object generateInvoice(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        JsonObject owner = Db.first("owners", "id", req.f("pet_owner_id"));
        JsonObject pet = Db.first("pets", "id", req.f("pet_id"));
        if (owner == null || pet == null || !Db.s(pet, "pet_owner_id").equals(Db.s(owner, "id"))) {
            return Resp.fail("Invoice", "This pet or pet owner was not found.");
        }
        if (!vet.has("billing_details") || !vet.get("billing_details").isJsonObject()) {
            return Resp.fail("Invoice", "Please fill in your billing details first.");
        }
        JsonArray lines = new JsonArray();
        double goods = 0;
        double others = 0;
        for (JsonElement e : parseArray(req.f("invoice_list"))) {
            JsonObject in = e.getAsJsonObject();
            String type = Db.s(in, "type");
            double price = number(Db.s(in, "amount"), -1);
            double quantity = type.equals("medicine") ? number(Db.s(in, "quantity"), -1) : 1;
            if (!type.equals("medicine") && !type.equals("other") || Db.s(in, "name").isEmpty() || price <= 0
                    || quantity <= 0) {
                return Resp.fail("Invoice", "An invoice item is not valid.");
            }
            double cgst = type.equals("medicine") ? number(Db.s(in, "cgst"), 0) : 0;
            double sgst = type.equals("medicine") ? number(Db.s(in, "sgst"), 0) : 0;
            double discount = type.equals("medicine") ? number(Db.s(in, "discount"), 0) : 0;
            double total = Math.max(0, (price + price * (cgst + sgst) / 100) * quantity * (1 - discount / 100));
            JsonObject line = new JsonObject();
            line.addProperty("id", Db.s(in, "billing_medicine_id"));
            line.addProperty("name", Db.s(in, "name"));
            line.addProperty("type", type);
            line.addProperty("amount", money(price));
            line.addProperty("cgst", cgst);
            line.addProperty("sgst", sgst);
            line.addProperty("unit", type.equals("medicine") ? Db.s(in, "unit") : "");
            line.addProperty("quantity", type.equals("medicine") ? Db.s(in, "quantity") : "");
            line.addProperty("discount", type.equals("medicine") && discount != 0 ? Db.s(in, "discount") : "");
            line.addProperty("total", Double.parseDouble(money(total)));
            lines.add(line);
            if (type.equals("medicine")) {
                goods += total;
            } else {
                others += total;
            }
        }
        if (lines.size() == 0) {
            return Resp.fail("Invoice", "Please add an invoice item first.");
        }
        String vetId = Db.s(vet, "id");
        JsonObject inv = new JsonObject();
        inv.addProperty("invoice_id", String.valueOf(Db.where("invoices", "vet_id", vetId).size() + 1));
        inv.addProperty("vet_id", vetId);
        inv.addProperty("pet_owner_id", Db.s(owner, "id"));
        inv.addProperty("pet_id", req.f("pet_id"));
        inv.addProperty("name", Db.s(owner, "name"));
        inv.addProperty("email", Db.s(owner, "email"));
        inv.addProperty("invoice_date", req.has("invoice_date") ? req.f("invoice_date") : LocalDate.now().toString());
        inv.addProperty("payment_mode", req.f("payment_mode"));
        inv.addProperty("is_cancel", "0");
        inv.addProperty("is_sent", "0");
        inv.add("billing_details", vet.get("billing_details").deepCopy());
        inv.add("vet_subordinates", subordinates(vet).deepCopy());
        inv.add("billing_list", lines);
        inv.addProperty("total_goods_amount", money(goods));
        inv.addProperty("total_others_amount", money(others));
        inv.addProperty("total_amount", money(goods + others));
        Db.insert("invoices", inv);
        return Resp.ok(Resp.payload("invoice_id", inv.get("invoice_id")), "Invoice", "Invoice generated.");
    }

    private static JsonObject invoice(Req req) {
        List<JsonObject> l = Db.where("invoices", o -> Db.s(o, "vet_id").equals(req.f("vet_id"))
                && Db.s(o, "invoice_id").equals(req.f("invoice_id")));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Mails the invoice to the pet owner (kept for the operator call "mails"). A void invoice is not sent. */
    private static Object sendInvoice(Req req) {
        JsonObject inv = invoice(req);
        if (inv == null) {
            return Resp.fail("Invoice", "This invoice was not found.");
        }
        if ("1".equals(Db.s(inv, "is_cancel"))) {
            return Resp.fail("Invoice", "This invoice is void and cannot be sent.");
        }
        if (Db.s(inv, "email").isEmpty()) {
            return Resp.fail("Invoice", "The pet owner has no email address.");
        }
        JsonObject billing = inv.getAsJsonObject("billing_details");
        StringBuilder body = new StringBuilder();
        body.append(Db.s(billing, "billing_name")).append("\n").append(Db.s(billing, "billing_address")).append("\n")
                .append("Invoice Number: ").append(Db.s(inv, "invoice_id")).append("\nDate: ")
                .append(Db.s(inv, "invoice_date")).append("\nPayment Mode: ").append(Db.s(inv, "payment_mode"))
                .append("\nTo: ").append(Db.s(inv, "name")).append("\n");
        for (JsonElement e : inv.getAsJsonArray("billing_list")) {
            JsonObject line = e.getAsJsonObject();
            body.append(Db.s(line, "name"));
            if (Db.s(line, "type").equals("medicine")) {
                body.append(" x ").append(Db.s(line, "quantity")).append(" ").append(Db.s(line, "unit"));
            }
            body.append(": Rs ").append(money(line.get("total").getAsDouble())).append("\n");
        }
        body.append("Grand Total: Rs ").append(Db.s(inv, "total_amount"));
        Admin.mail(Db.s(inv, "email"), "Invoice " + Db.s(inv, "invoice_id") + " from " + Db.s(billing, "billing_name"),
                body.toString());
        inv.addProperty("is_sent", "1");
        return Resp.ok(null, "Invoice", "The invoice has been sent to " + Db.s(inv, "email") + ".");
    }

    private static Object cancelInvoice(Req req) {
        JsonObject inv = invoice(req);
        if (inv == null) {
            return Resp.fail("Invoice", "This invoice was not found.");
        }
        if ("1".equals(Db.s(inv, "is_cancel"))) {
            return Resp.fail("Invoice", "This invoice is already void.");
        }
        inv.addProperty("is_cancel", "1");
        return Resp.ok(null, "Invoice", "The invoice is now void.");
    }

    private static Object invoiceDetails(Req req) {
        JsonObject inv = invoice(req);
        return inv == null ? Resp.fail("Invoice", "This invoice was not found.")
                : Resp.ok(Resp.payload("invoice_details", Db.copy(inv)));
    }

    /** The vet's invoices, newest first; search finds the owner's name or the invoice number. */
    private static Object listInvoices(Req req) {
        String search = req.f("search").toLowerCase(Locale.US);
        List<JsonObject> l = Db.where("invoices", o -> Db.s(o, "vet_id").equals(req.f("vet_id"))
                && (Db.s(o, "name").toLowerCase(Locale.US).contains(search) || Db.s(o, "invoice_id").equals(search)));
        Collections.reverse(l);
        JsonObject p = Resp.payload("invoice_list", array(page(l, req)));
        p.addProperty("count", l.size());
        return Resp.ok(p);
    }

    // ---------------------------------------------------------------- vet's billing details, bank, clinic vets

    /** action_type basic (name, address, GSTIN, CIN), signature (file part "image") or both. */
    private static Object updateBillingDetails(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        String action = req.f("action_type");
        boolean basic = action.equals("basic") || action.equals("both");
        boolean signature = action.equals("signature") || action.equals("both");
        if (!basic && !signature) {
            return Resp.fail("Invoice setting", "Unknown update.");
        }
        if (basic && (!req.has("billing_name") || !req.has("billing_address"))) {
            return Resp.fail("Invoice setting", "The billing name and address are required.");
        }
        if (signature && req.file("image") == null) {
            return Resp.fail("Invoice setting", "Please upload the signature.");
        }
        JsonObject detail = vet.has("billing_details") && vet.get("billing_details").isJsonObject()
                ? vet.getAsJsonObject("billing_details") : new JsonObject();
        if (!detail.has("signature_path")) {
            detail.add("signature_path", null);
        }
        if (basic) {
            Db.put(detail, req, "billing_name", "billing_address", "tin", "cin");
        }
        if (signature) {
            detail.addProperty("signature_path", Server.saveFile(req.file("image")));
        }
        vet.add("billing_details", detail);
        // An invoice lists the clinic's vets, so the vet row carries the list, empty or not.
        subordinates(vet);
        return Resp.ok(Resp.payload("billing_details", Db.copy(detail)), "Invoice setting",
                "Your billing details have been saved.");
    }

    /** Links the vet's bank account; the server assigns the payout account id the account gets. */
    private static Object addBankAccount(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        if (vet.has("bank_account") && vet.get("bank_account").isJsonObject()) {
            return Resp.fail("Bank account", "A bank account is already linked.");
        }
        for (String k : new String[]{"account_name", "organization_type", "full_bussiness_name", "bank_ifsc_code",
                "bank_account_number", "bank_account_type", "beneficiary_name"}) {
            if (!req.has(k)) {
                return Resp.fail("Bank account", "The " + k.replace('_', ' ') + " is required.");
            }
        }
        if (!req.f("bank_ifsc_code").matches(IFSC)) {
            return Resp.fail("Bank account", "The IFSC code is not valid.");
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", Db.id());
        StringBuilder payoutId = new StringBuilder("acc_");
        for (int i = 0; i < 14; i++) {
            payoutId.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(62)));
        }
        account.addProperty("razor_pay_account_id", payoutId.toString());
        account.addProperty("vet_id", Db.s(vet, "id"));
        Db.put(account, req, "account_name", "account_email", "organization_type", "full_bussiness_name",
                "bank_ifsc_code", "bank_account_number", "bank_account_type", "beneficiary_name");
        account.addProperty("created_on", LocalDate.now().toString());
        account.addProperty("time_stamp", now());
        vet.add("bank_account", account);
        return Resp.ok(null, "Bank account", "Your bank account has been added.");
    }

    private static JsonArray subordinates(JsonObject vet) {
        if (!vet.has("vet_subordinates_list") || !vet.get("vet_subordinates_list").isJsonArray()) {
            vet.add("vet_subordinates_list", new JsonArray());
        }
        return vet.getAsJsonArray("vet_subordinates_list");
    }

    /** Adds or edits a clinic vet (at most four); qualification is [{"qualification_id": ...}] of the catalogue. */
    private static Object saveSubordinate(Req req, boolean edit) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return noVet();
        }
        JsonArray list = subordinates(vet);
        JsonObject sub = null;
        for (JsonElement e : list) {
            if (edit && Db.s(e.getAsJsonObject(), "id").equals(req.f("vet_subordinate_id"))) {
                sub = e.getAsJsonObject();
            }
        }
        if (edit && sub == null) {
            return Resp.fail("Clinic vet", "This vet was not found.");
        }
        if (!edit && list.size() >= MAX_SUB_VETS) {
            return Resp.fail("Clinic vet", "A clinic can have at most " + MAX_SUB_VETS + " vets.");
        }
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonElement e : parseArray(req.f("qualification"))) {
            String id = Db.s(e.getAsJsonObject(), "qualification_id");
            String name = null;
            for (JsonElement q : Catalogue.data.getAsJsonArray("qualifications")) {
                if (Db.s(q.getAsJsonObject(), "id").equals(id)) {
                    name = Db.s(q.getAsJsonObject(), "name");
                }
            }
            if (name == null) {
                return Resp.fail("Clinic vet", "Unknown qualification.");
            }
            if (!ids.contains(id)) {
                ids.add(id);
                names.add(name);
            }
        }
        if (!req.has("name") || !req.has("education") || ids.isEmpty()) {
            return Resp.fail("Clinic vet", "The name, qualification and education are required.");
        }
        if (sub == null) {
            sub = new JsonObject();
            sub.addProperty("id", Db.id());
            list.add(sub);
        }
        Db.put(sub, req, "name", "education");
        sub.addProperty("qualification", String.join(",", names));
        sub.addProperty("qualification_id", String.join(",", ids));
        return Resp.ok(Resp.payload("vet_subordinates_list", list.deepCopy()), "Clinic vet",
                edit ? "The vet has been updated." : "The vet has been added.");
    }

    private static Object deleteSubordinate(Req req) {
        for (JsonObject vet : Db.all("vets")) {
            JsonArray list = subordinates(vet);
            for (int i = 0; i < list.size(); i++) {
                if (Db.s(list.get(i).getAsJsonObject(), "id").equals(req.f("vet_subordinate_id"))) {
                    list.remove(i);
                    return Resp.ok(Resp.payload("vet_subordinates_list", list.deepCopy()), "Clinic vet",
                            "The vet has been deleted.");
                }
            }
        }
        return Resp.fail("Clinic vet", "This vet was not found.");
    }

    // ---------------------------------------------------------------- subscriptions

    private static JsonObject plan(String id, String userType) {
        for (JsonElement e : Catalogue.data.getAsJsonArray("subscription_plans")) {
            JsonObject p = e.getAsJsonObject();
            if (Db.s(p, "id").equals(id) && Db.s(p, "user_type").equals(userType)) {
                return p;
            }
        }
        return null;
    }

    private static Object planList(Req req) {
        String userType = req.f("user_type");
        if (!userType.equals("vet") && !userType.equals("pet_owner")) {
            return Resp.fail("Subscription", "Unknown user type.");
        }
        JsonArray plans = new JsonArray();
        for (JsonElement e : Catalogue.data.getAsJsonArray("subscription_plans")) {
            if (Db.s(e.getAsJsonObject(), "user_type").equals(userType)) {
                plans.add(e.deepCopy());
            }
        }
        JsonObject p = Resp.payload("subscription_list", plans);
        p.add("tax_and_commission_details", Catalogue.data.get("tax_and_commission").deepCopy());
        return Resp.ok(p);
    }

    /**
     * A card payment: payment_id "0" only for a free plan (once per account); otherwise a payment id not captured
     * before, for the plan's price with the gateway's fee on it.
     */
    private static Object payByCard(Req req) {
        String userType = req.f("user_type");
        JsonObject user = Db.first(Accounts.tableOf(userType), "id", req.f("user_id"));
        JsonObject plan = plan(req.f("subscription_id"), userType);
        if (user == null || plan == null) {
            return Resp.fail("Payment failed", "This account or plan was not found.");
        }
        double price = number(Db.s(plan, "amount"), 0);
        String paymentId = req.f("payment_id");
        if (paymentId.equals("0") || paymentId.isEmpty()) {
            if (price != 0) {
                return Resp.fail("Payment failed", "The payment has not been received.");
            }
            if (user.has("subscription") && user.get("subscription").isJsonObject()) {
                return Resp.fail("Payment failed", "The free plan can be taken only once.");
            }
        } else {
            if (!Db.where("payments", "payment_id", paymentId).isEmpty()) {
                return Resp.fail("Payment failed", "This payment has already been captured.");
            }
            double fee = number(Db.s(Catalogue.data.getAsJsonObject("tax_and_commission"),
                    "payment_gateway_transaction_fee"), 0);
            if (Math.abs(number(req.f("amount"), -1) - price * (1 + fee / 100)) > 0.011) {
                return Resp.fail("Payment failed", "The amount paid does not match the plan.");
            }
        }
        JsonObject payment = payment(req, "card", userType);
        Db.put(payment, req, "payment_id", "amount", "cgst", "sgst", "transaction_fee");
        take(user, plan);
        return Resp.ok(null, "Subscription", "Your payment has been received and the plan is active.");
    }

    /** A vet takes a pet owner's cash for a plan. */
    private static Object payByCash(Req req) {
        String userType = req.f("user_type");
        JsonObject user = Db.first(Accounts.tableOf(userType), "id", req.f("user_id"));
        JsonObject plan = plan(req.f("subscription_id"), userType);
        if (user == null || plan == null || !userType.equals("pet_owner")) {
            return Resp.fail("Payment failed", "This pet owner or plan was not found.");
        }
        if (!req.f("paid_by").equals("vet") || Db.first("vets", "id", req.f("paid_by_id")) == null) {
            return Resp.fail("Payment failed", "Only a vet can take a cash payment.");
        }
        JsonObject payment = payment(req, "cash", userType);
        payment.addProperty("amount", Db.s(plan, "amount"));
        Db.put(payment, req, "paid_by", "paid_by_id");
        JsonObject sub = take(user, plan);
        return Resp.ok(null, "Subscription", "The cash payment has been recorded. " + Db.s(plan, "name")
                + " is active for " + Db.s(user, "name") + " till " + Db.s(sub, "expiry_date") + ".");
    }

    private static JsonObject payment(Req req, String mode, String userType) {
        JsonObject payment = new JsonObject();
        payment.addProperty("id", Db.id());
        payment.addProperty("mode", mode);
        payment.addProperty("user_type", userType);
        payment.addProperty("user_id", req.f("user_id"));
        payment.addProperty("subscription_id", req.f("subscription_id"));
        payment.addProperty("paid_on", now());
        return Db.insert("payments", payment);
    }

    /**
     * Sets the plan on the account row. It runs for the plan's duration in days, counting its first day: from today,
     * or from the day after a plan that has not yet expired.
     */
    private static JsonObject take(JsonObject user, JsonObject plan) {
        LocalDate start = LocalDate.now();
        if (user.has("subscription") && user.get("subscription").isJsonObject()) {
            try {
                LocalDate expiry = LocalDate.parse(Db.s(user.getAsJsonObject("subscription"), "expiry_date"));
                if (!expiry.isBefore(start)) {
                    start = expiry.plusDays(1);
                }
            } catch (Exception e) {
                // an unreadable expiry counts as expired
            }
        }
        JsonObject sub = plan.deepCopy();
        sub.addProperty("start_date", start.toString());
        sub.addProperty("expiry_date", start.plusDays((long) number(Db.s(plan, "duration"), 1) - 1).toString());
        user.add("subscription", sub);
        return sub;
    }

    private static Object subscriptionDetails(Req req) {
        JsonObject user = Db.first(Accounts.tableOf(req.f("user_type")), "id", req.f("user_id"));
        if (user == null || !user.has("subscription") || !user.get("subscription").isJsonObject()) {
            return Resp.fail("Subscription", "No subscription was found.");
        }
        JsonArray list = new JsonArray();
        list.add(user.get("subscription").deepCopy());
        return Resp.ok(Resp.payload("subscription_details", list));
    }

    // ---------------------------------------------------------------- helpers

    private static Object noVet() {
        return Resp.fail("Not found", "This vet is not registered.");
    }

    /** One page (pageNumber from 1, limit rows); every row when either is blank. */
    private static List<JsonObject> page(List<JsonObject> l, Req req) {
        int page = (int) number(req.f("pageNumber"), 0);
        int limit = (int) number(req.f("limit"), 0);
        if (page < 1 || limit < 1) {
            return l;
        }
        int from = Math.min(l.size(), (page - 1) * limit);
        return l.subList(from, Math.min(l.size(), from + limit));
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(o -> a.add(o.deepCopy()));
        return a;
    }

    private static JsonArray parseArray(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private static double number(String s, double otherwise) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static String money(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
