/*
 * Stub server part: the workflow task service of the esup cartable and task screen (task root: the
 * user's open tasks, paged, with the app's where clause applied to the task fields; task info;
 * assign; earlier steps and send back; the interactive next step and create task), the sealing
 * service (sh root) that send onward checks, the block list (sa root) and the messages
 * (notifications root).
 * Every call needs the login cookie. Data: data/tasks.json (workflows, processes, tasks, block list,
 * messages) and AuthService's users; kept in memory and changed by the calls; reset() reloads it.
 */
package stubs.server;

import com.garmeria.common.jdate.JDF;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskService {

    static final String EMPTY_UUID = "00000000-0000-0000-0000-000000000000";
    /** The fields of a cartable row (SrvGetNewTaskResult): the columns a where clause may name. */
    static final String[] COLUMNS = {"AssingTo", "AssingToUserName", "BackgroundColor", "BizCode", "ColorTitel",
            "CompleatPercent", "CreatedBy", "CreatedByName", "EumAssingType", "EumTaskStatus", "IconUrl", "IsOpen",
            "LastStatusComments", "NidProc", "NidTask", "NidTaskRef", "NidWorkItem", "ProcBookmark", "ProcInitiator",
            "ProcInitiatorName", "ProcRequester", "RowNumber", "StartDate", "Starttime", "TaskArea", "TaskDesc",
            "TaskStartDate", "TaskTitel", "TotalRow", "URSPolicy", "WorkflowTitel", "TaskSide"};
    /** One condition of the where clause: " and Field op value". */
    static final Pattern CONDITION = Pattern.compile(
            "\\s*(?i:and)\\s+(\\w+)\\s*(=|<>|!=|<=|>=|<|>|(?i:not\\s+like)|(?i:like))\\s*(N?'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)\\s*");

    static JsonObject data;

    /** Loads the data files again, dropping every change the calls made. */
    public static synchronized void reset() throws IOException {
        data = JsonParser.parseString(StubServer.readData("tasks.json")).getAsJsonObject();
        data.add("Kartabl", new JsonArray());
    }

    /** An open task by id, as the data holds it (for tests that look at what a call changed). */
    public static synchronized JsonObject task(String nidTask) {
        JsonObject t = find(data.getAsJsonArray("Tasks"), "NidTask", nidTask);
        return t == null || t.has("TaskCloseDate") ? null : t;
    }

    /** The open task of a process (for tests that look at where a call moved it). */
    public static synchronized JsonObject openTaskOf(String nidProc) {
        for (JsonObject t : processTasks(nidProc)) if (!t.has("TaskCloseDate")) return t;
        return null;
    }

    static void on(String path, Function<JsonObject, Object> handler) {
        StubServer.route(path, request -> {
            synchronized (TaskService.class) {
                if (data == null) reset();
                if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
                try {
                    return StubServer.Response.json(handler.apply(request.json()));
                } catch (IllegalArgumentException e) {
                    // a bad where clause or a missing item: the service answers with a fault
                    return StubServer.Response.status(400);
                }
            }
        });
    }

    static void register() {
        on("TaskService.svc/json/SrvGetNewTask", TaskService::newTasks);
        on("TaskService.svc/json/GetTaskInfo", body -> taskInfo(openTask(str(body, "PnidTask"))));
        on("TaskService.svc/json/AssignTask", TaskService::assign);
        on("TaskService.svc/json/GetBackTasks", body -> backStates(str(body.getAsJsonObject("PdtoTask"), "NidProc")));
        on("TaskService.svc/json/SendToBack", TaskService::sendBack);
        on("TaskService.svc/json/GetInteractiveTask", TaskService::interactive);
        on("TaskService.svc/json/CreateTask", TaskService::createTask);
        on("SHService.svc/json/GetSealedOperationList_JustSealed", body -> {
            JsonArray seals = process(str(body, "pNidProc")).getAsJsonArray("Seals");
            JsonObject r = new JsonObject();
            r.add("SealedOperationList", seals);
            r.add("ErrorResult", errors(seals.size() == 0 ? "پلمبی برای پرونده ثبت نشده است" : null));
            return r;
        });
        on("SHService.svc/json/CheckIsConfirmLastSealedOrder", body -> {
            JsonArray seals = process(str(body, "pNidProc")).getAsJsonArray("Seals");
            boolean confirmed = seals.size() > 0 && seals.get(seals.size() - 1).getAsJsonObject().get("Confirmed").getAsBoolean();
            JsonObject r = new JsonObject();
            r.add("ErrorResult", errors(confirmed ? null : "آخرین دستور پلمب تایید نشده است"));
            r.add("RunBuiltInFunc", new JsonArray());
            return r;
        });
        on("SHService.svc/json/SendKartabl", TaskService::sendKartabl);
        on("SHService.svc/json/ChangeTaskExtendedProp", body -> {
            JsonObject entry = find(data.getAsJsonArray("Kartabl"), "Id", str(body, "pNid"));
            if (entry != null) entry.addProperty("ExtendedProp", true);
            return entry != null;
        });
        on("SAService.svc/json/GetInBlockList_InAllControl_NosaziCode", body -> {
            JsonObject c = body.getAsJsonObject("pNosaziCode");
            String code = String.join("-", str(c, "District"), str(c, "Region"), str(c, "Block"), str(c, "House"),
                    str(c, "Building"), str(c, "Apartment"), str(c, "Shop"));
            JsonArray found = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("BlockList"))
                if (code.equals(str(e.getAsJsonObject(), "BizCode")) && same(str(body, "pNidWorkflowDeff"), str(e.getAsJsonObject(), "NidWorkflowDeff")))
                    found.add(e);
            JsonObject r = new JsonObject();
            r.add("InBlackList", found);
            return r;
        });
        on("NotificationService.svc/json/GetNotifications", TaskService::notifications);
        on("NotificationService.svc/json/SendNotification", TaskService::sendNotification);
    }

    // ---- task root ----

    static Object newTasks(JsonObject body) {
        String user = str(body, "PnidUser");
        String where = str(body, "PwhereClause");
        List<String[]> conditions = new ArrayList<>();
        if (where != null && !where.trim().isEmpty()) {
            Matcher m = CONDITION.matcher(where);
            for (int at = 0; at < where.length(); at = m.end()) {
                m.region(at, where.length());
                if (!m.lookingAt()) throw new IllegalArgumentException("where clause: " + where.substring(at));
                conditions.add(new String[]{m.group(1), m.group(2).replaceAll("\\s+", " ").toUpperCase(), m.group(3)});
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Tasks")) {
            JsonObject task = e.getAsJsonObject();
            if (task.has("TaskCloseDate") || !receives(user, str(task, "AssingTo"))) continue;
            JsonObject row = row(task);
            boolean match = true;
            for (String[] c : conditions) match &= matches(row, c);
            if (match) rows.add(row);
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "StartDate") + str(r, "Starttime")).reversed());
        int size = data.get("PageSize").getAsInt(), page = body.get("Ppage").getAsInt();
        JsonArray result = new JsonArray();
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
            rows.get(i).addProperty("RowNumber", i + 1);
            rows.get(i).addProperty("TotalRow", rows.size());
            result.add(rows.get(i));
        }
        JsonObject r = new JsonObject();
        r.add("SrvGetNewTaskResult", result);
        return r;
    }

    /** SQL semantics for one condition on a row: NULL matches nothing, text compares ignore case, LIKE takes % and _. */
    static boolean matches(JsonObject row, String[] c) {
        String column = null;
        for (String k : COLUMNS) if (k.equalsIgnoreCase(c[0])) column = k;
        if (column == null) throw new IllegalArgumentException("Invalid column name " + c[0]);
        String actual = str(row, column), value = c[2];
        if (actual == null) return false;
        boolean quoted = value.endsWith("'");
        if (quoted) value = value.substring(value.indexOf('\'') + 1, value.length() - 1).replace("''", "'");
        if (c[1].endsWith("LIKE")) {
            StringBuilder regex = new StringBuilder("(?is)");
            for (char ch : value.toCharArray())
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            return actual.matches(regex.toString()) != c[1].startsWith("NOT");
        }
        // Unlike SQL, which orders text by the column's collation, text here is compared char by
        // char after Java's case folding, so <, >, <= and >= can order text, Persian text above
        // all, differently from a database.
        int cmp = quoted ? actual.compareToIgnoreCase(value) : Double.compare(number(actual), number(value));
        switch (c[1]) {
            case "=": return cmp == 0;
            case "<>": case "!=": return cmp != 0;
            case "<": return cmp < 0;
            case ">": return cmp > 0;
            case "<=": return cmp <= 0;
            default: return cmp >= 0;
        }
    }

    static double number(String s) {
        if (s.equals("true") || s.equals("false")) return s.equals("true") ? 1 : 0;
        return Double.parseDouble(s); // a text column against a number: a conversion fault, as in SQL
    }

    static JsonObject row(JsonObject task) {
        JsonObject proc = process(str(task, "NidProc")), wf = workflow(proc), st = state(wf, str(task, "State"));
        JsonObject r = new JsonObject();
        for (String c : COLUMNS) r.add(c, JsonNull.INSTANCE);
        for (String k : new String[]{"BizCode", "NidProc", "NidWorkItem", "ProcInitiator", "ProcInitiatorName", "ProcRequester", "TaskArea"})
            r.add(k, proc.get(k));
        for (String k : new String[]{"NidTask", "AssingTo", "CreatedBy", "StartDate", "Starttime", "TaskDesc", "LastStatusComments"})
            if (task.has(k)) r.add(k, task.get(k));
        r.addProperty("AssingToUserName", name(str(task, "AssingTo")));
        r.addProperty("CreatedByName", name(str(task, "CreatedBy")));
        r.addProperty("WorkflowTitel", str(wf, "Title"));
        r.addProperty("TaskTitel", str(st, "Title"));
        r.addProperty("ProcBookmark", str(st, "Name"));
        r.addProperty("IsOpen", !task.has("TaskCloseDate"));
        r.addProperty("CompleatPercent", 0);
        r.addProperty("EumAssingType", 0);
        r.addProperty("EumTaskStatus", 0);
        r.addProperty("TaskSide", 0);
        String started = null;
        for (JsonObject t : processTasks(str(proc, "NidProc")))
            if (started == null || str(t, "StartDate").compareTo(started) < 0) started = str(t, "StartDate");
        r.addProperty("TaskStartDate", started);
        return r;
    }

    static JsonObject taskInfo(JsonObject task) {
        JsonObject proc = process(str(task, "NidProc")), wf = workflow(proc), st = state(wf, str(task, "State"));
        JsonObject info = new JsonObject();
        JsonArray assignees = new JsonArray();
        for (JsonElement id : array(st, "Receivers")) {
            if (same(id.getAsString(), str(task, "AssingTo"))) continue;
            JsonObject a = new JsonObject();
            a.addProperty("NidUser", id.getAsString());
            a.addProperty("UserName", name(id.getAsString()));
            a.addProperty("UserRoleType", group(id.getAsString()) != null ? 1 : 0);
            assignees.add(a);
        }
        info.add("TaskAssignment", assignees);
        info.add("BackStates", backStates(str(proc, "NidProc")));
        JsonObject state = new JsonObject();
        state.addProperty("StateType", str(st, "StateType"));
        state.addProperty("WorkflowStateName", str(st, "Name"));
        state.addProperty("NidWorkflowDeff", str(wf, "NidWorkflowDeff"));
        info.add("StatesInfo", state);
        info.add("DtoTask", dto(task));
        JsonArray funcs = new JsonArray();
        for (JsonElement f : array(st, "RunBuiltInFunc")) {
            JsonObject func = new JsonObject();
            func.add("FuncName", f);
            funcs.add(func);
        }
        info.add("RunBuiltInFunc", funcs);
        JsonObject instance = new JsonObject();
        instance.add("BizCode", proc.get("BizCode"));
        instance.add("NidWorkflowDeff", wf.get("NidWorkflowDeff"));
        info.add("WorkflowInstance", instance);
        return info;
    }

    /** The closed steps of a process, the ones a task can be sent back to, oldest first. */
    static JsonArray backStates(String nidProc) {
        List<JsonObject> closed = new ArrayList<>();
        for (JsonObject t : processTasks(nidProc)) if (t.has("TaskCloseDate")) closed.add(t);
        closed.sort(Comparator.comparing(t -> str(t, "TaskCloseDate") + str(t, "TaskCloseTime")));
        JsonArray states = new JsonArray();
        for (JsonObject t : closed) states.add(dto(t));
        return states;
    }

    static JsonObject dto(JsonObject task) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"NidTask", "NidProc", "TaskCloseDate", "TaskCloseTime"}) d.add(k, task.get(k));
        d.addProperty("TaskTitel", str(state(workflow(process(str(task, "NidProc"))), str(task, "State")), "Title"));
        d.addProperty("AssingToUserName", name(str(task, "AssingTo")));
        return d;
    }

    static Object assign(JsonObject body) {
        JsonObject op = body.getAsJsonObject("PObj");
        JsonObject task = task(str(op, "NidTask"));
        String receiver = str(op, "NidUserRole");
        boolean listed = false;
        if (task != null)
            for (JsonElement id : array(state(workflow(process(str(task, "NidProc"))), str(task, "State")), "Receivers"))
                listed |= same(id.getAsString(), receiver);
        if (listed && canReceive(receiver) && !same(receiver, str(task, "AssingTo"))) {
            task.addProperty("AssingTo", receiver);
            task.add("LastStatusComments", op.get("Comments"));
        } else {
            op.addProperty("NidTask", EMPTY_UUID);
        }
        return op;
    }

    static Object sendBack(JsonObject body) {
        JsonObject op = body.getAsJsonObject("PObj");
        JsonObject task = task(str(op, "NidTask"));
        JsonObject back = op.has("StateToBack") && !op.get("StateToBack").isJsonNull()
                ? find(data.getAsJsonArray("Tasks"), "NidTask", str(op.getAsJsonObject("StateToBack"), "NidTask")) : null;
        if (task == null || back == null || !back.has("TaskCloseDate") || !same(str(back, "NidProc"), str(task, "NidProc"))) {
            op.addProperty("NidTask", EMPTY_UUID);
            return op;
        }
        JsonObject next = follow(task, str(back, "State"), str(back, "AssingTo"), str(op, "NidUser"));
        next.add("LastStatusComments", op.get("Comments"));
        op.add("NidTask", next.get("NidTask"));
        return op;
    }

    static Object interactive(JsonObject body) {
        JsonObject task = openTask(str(body, "PnidTask"));
        JsonObject proc = process(str(task, "NidProc")), wf = workflow(proc);
        JsonObject st = state(wf, str(body, "Pbookmark"));
        JsonObject message = new JsonObject(), result = new JsonObject(), reply = new JsonObject();
        String next = str(st, "Next");
        if (st.has("Question")) {
            JsonObject question = st.getAsJsonObject("Question");
            JsonObject answer = body.has("Panswer") ? body.getAsJsonObject("Panswer") : null;
            next = null;
            JsonArray answers = new JsonArray();
            for (JsonElement a : question.getAsJsonArray("Answers")) {
                JsonObject choice = new JsonObject();
                choice.add("BackingField", a.getAsJsonObject().get("Text"));
                answers.add(choice);
                if (answer != null && str(a.getAsJsonObject(), "Text").equals(str(answer, "BackingField")))
                    next = str(a.getAsJsonObject(), "Next");
            }
            if (answer == null) {
                JsonObject q = new JsonObject();
                q.add("Question", question.get("Text"));
                q.add("BookmarkName", st.get("Name"));
                q.add("AnswerList", answers);
                message.addProperty("MessageType", 2);
                message.add("Question", q);
            }
        }
        if (!message.has("MessageType")) {
            JsonObject to = state(wf, next);
            JsonArray receivers = new JsonArray();
            for (JsonElement id : array(to, "Receivers")) {
                JsonObject r = new JsonObject();
                r.add("Id", id);
                r.addProperty("Title", name(id.getAsString()));
                r.addProperty("UserGroup", group(id.getAsString()) != null ? 1 : 0);
                receivers.add(r);
            }
            JsonObject model = new JsonObject();
            model.add("TaskTitel", to.get("Title"));
            model.add("SelectUserGroup", receivers);
            message.addProperty("MessageType", 0);
            message.add("AssingTaskModel", model);
            result.add("BookMark", to.get("Name"));
        }
        result.add("NidProc", proc.get("NidProc"));
        reply.add("Message", message);
        reply.add("Nidtask", task.get("NidTask"));
        reply.add("Result", result);
        return reply;
    }

    static Object createTask(JsonObject body) {
        JsonObject order = body.getAsJsonObject("PtaskToUser"), newTask = order.getAsJsonObject("Task");
        JsonObject task = task(str(order, "NidTaskForClose"));
        String error = null;
        if (task == null)
            error = "این کار قبلا ارسال شده است";
        else if (state(workflow(process(str(task, "NidProc"))), str(order, "WorkflowStateName"), false) == null)
            error = "مرحله بعد در فرآیند یافت نشد";
        else if (!canReceive(str(newTask, "AssingTo")))
            error = "گیرنده مجاز به دریافت کار نیست";
        JsonObject r = new JsonObject();
        r.add("ErrorResult", errors(error));
        if (error == null) {
            follow(task, str(order, "WorkflowStateName"), str(newTask, "AssingTo"), str(newTask, "CreatedBy"));
            r.add("NidTaskForClose", order.get("NidTaskForClose"));
            r.add("WorkflowStateName", order.get("WorkflowStateName"));
        }
        return r;
    }

    /** Closes a task and opens the process's next one at the given step. */
    static JsonObject follow(JsonObject task, String state, String assignTo, String createdBy) {
        String date = today(), time = String.format("%tR", LocalTime.now());
        task.addProperty("TaskCloseDate", date);
        task.addProperty("TaskCloseTime", time);
        JsonObject next = new JsonObject();
        next.addProperty("NidTask", UUID.randomUUID().toString());
        next.add("NidProc", task.get("NidProc"));
        next.addProperty("State", state);
        next.addProperty("AssingTo", assignTo);
        next.addProperty("CreatedBy", createdBy);
        next.addProperty("StartDate", date);
        next.addProperty("Starttime", time);
        data.getAsJsonArray("Tasks").add(next);
        return next;
    }

    // ---- sealing service ----

    static Object sendKartabl(JsonObject body) {
        JsonObject proc = process(str(body, "pNidProc"));
        JsonObject user = body.getAsJsonObject("pUser");
        JsonObject r = new JsonObject();
        if (!str(proc, "BizCode").startsWith(body.get("pDistrict").getAsInt() + "-") || !user.has("UserGuid")) {
            r.addProperty("FormulaErrorCode", 0);
            r.addProperty("SendKartabl_Value", "");
            r.add("ErrorResult", errors("پرونده در کارتابل پلیس ساختمان ثبت نشد"));
            return r;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("Id", UUID.randomUUID().toString());
        entry.add("NidProc", proc.get("NidProc"));
        entry.add("UserGuid", user.get("UserGuid"));
        entry.add("StateName", body.getAsJsonObject("pDtoWorkflowData").get("StateName"));
        entry.addProperty("ExtendedProp", false);
        data.getAsJsonArray("Kartabl").add(entry);
        r.addProperty("FormulaErrorCode", 1);
        r.add("SendKartabl_Value", entry.get("Id"));
        r.add("ErrorResult", errors(null));
        return r;
    }

    // ---- notifications ----

    static Object notifications(JsonObject body) {
        String user = str(body, "userGUID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Notifications")) {
            String receiver = str(e.getAsJsonObject(), "ReceiverGUID");
            if (receiver == null || same(receiver, user)) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparing((JsonObject n) -> Long.parseLong(str(n, "CreationDate").replaceAll("\\D", ""))).reversed());
        int size = body.get("pageSize").getAsInt(), page = body.get("pageIndex").getAsInt();
        JsonArray result = new JsonArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) result.add(list.get(i));
        JsonObject r = new JsonObject();
        r.add("GetNotificationsResult", result);
        return r;
    }

    static Object sendNotification(JsonObject body) {
        JsonObject n = body.getAsJsonObject("notification");
        JsonObject sender = AuthService.user("GUID", str(n, "SenderGUID"));
        String receiver = str(n, "ReceiverGUID");
        // to everyone only with the public-send permission; otherwise to a known user
        if (sender == null || (receiver == null ? !permitted(sender, "8bc08032-8905-43d1-a048-3b9d6630b6c7") : AuthService.user("GUID", receiver) == null))
            throw new IllegalArgumentException();
        n.addProperty("GUID", UUID.randomUUID().toString());
        n.addProperty("CreationDate", "/Date(" + System.currentTimeMillis() + ")/");
        data.getAsJsonArray("Notifications").add(n);
        JsonObject r = new JsonObject();
        r.add("SendNotificationResult", n);
        return r;
    }

    // ---- data helpers ----

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    static boolean same(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list)
            if (same(str(e.getAsJsonObject(), key), value)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject openTask(String nidTask) {
        JsonObject task = task(nidTask);
        if (task == null) throw new IllegalArgumentException("no open task " + nidTask);
        return task;
    }

    static JsonObject process(String nidProc) {
        JsonObject p = find(data.getAsJsonArray("Processes"), "NidProc", nidProc);
        if (p == null) throw new IllegalArgumentException("no process " + nidProc);
        return p;
    }

    static List<JsonObject> processTasks(String nidProc) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Tasks"))
            if (same(str(e.getAsJsonObject(), "NidProc"), nidProc)) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject workflow(JsonObject proc) {
        return find(data.getAsJsonArray("Workflows"), "NidWorkflowDeff", str(proc, "NidWorkflowDeff"));
    }

    static JsonObject state(JsonObject wf, String name) {
        return state(wf, name, true);
    }

    static JsonObject state(JsonObject wf, String name, boolean required) {
        JsonObject st = find(wf.getAsJsonArray("States"), "Name", name);
        if (st == null && required) throw new IllegalArgumentException("no step " + name);
        return st;
    }

    static JsonObject group(String guid) {
        return find(data.getAsJsonArray("Groups"), "GUID", guid);
    }

    /** A user's full name, or a group's name. */
    static String name(String guid) {
        JsonObject u = AuthService.user("GUID", guid), g = group(guid);
        return u != null ? str(u, "FirstName") + " " + str(u, "LastName") : g != null ? str(g, "Name") : null;
    }

    static boolean permitted(JsonObject user, String resource) {
        JsonObject p = user.getAsJsonObject("Permissions");
        return p != null && p.has(resource) && p.get(resource).getAsBoolean();
    }

    /** A group, or an enabled user allowed into the cartable app, can be given a task. */
    static boolean canReceive(String guid) {
        JsonObject u = AuthService.user("GUID", guid);
        return group(guid) != null || u != null && u.get("Enabled").getAsBoolean() && permitted(u, str(data, "AppResource"));
    }

    /** Tasks given to the user or to one of the user's groups are in the user's cartable. */
    static boolean receives(String user, String assignedTo) {
        JsonObject u = AuthService.user("GUID", user);
        if (u == null) return false;
        if (same(user, assignedTo)) return true;
        for (JsonElement g : array(u, "Groups"))
            if (same(str(g.getAsJsonObject(), "GUID"), assignedTo)) return true;
        return false;
    }

    static JsonObject errors(String error) {
        JsonArray list = new JsonArray();
        if (error != null) {
            JsonObject e = new JsonObject();
            e.addProperty("ErrorTitel", error);
            list.add(e);
        }
        JsonObject r = new JsonObject();
        r.add("BizErrors", list);
        return r;
    }

    /** Today in the Persian calendar, yyyy/MM/dd, as the service writes dates. */
    static String today() {
        LocalDate d = LocalDate.now();
        int[] j = JDF.gregorianToJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        return String.format("%04d/%02d/%02d", j[0], j[1], j[2]);
    }
}
