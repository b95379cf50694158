package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the event server stand-in (EventServer): the server's questions, those of the sample
 * (the ones the sync brought, and the ones asked since, in stubs/resources/sample/questions.json)
 * with the questions asked and the answers given through these calls.
 */
public class QuestionsHandler {

    private static final Map<String, JSONObject> questions = new LinkedHashMap<>();
    private static final Set<String> events = new HashSet<>();
    private static JSONObject last;

    /** /question/new, /question/get and /question/answer. */
    static synchronized void handle(HttpExchange exchange) throws Exception {
        if (events.isEmpty())
            seed();
        Map<String, String> params = EventServer.params(exchange);
        String call = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        JSONObject reply = call.equals("new") ? ask(params)
                : call.equals("get") ? get(params.get("qId"))
                : call.equals("answer") ? answer(params)
                : error("404", "No such call");
        EventServer.sendJson(exchange, reply);
    }

    private static void seed() throws Exception {
        JSONObject sample = SampleEvent.read("questions");
        JSONArray eventIds = sample.getJSONObject("server").getJSONArray("events");
        for (int i = 0; i < eventIds.length(); i++)
            events.add(eventIds.getString(i));
        for (JSONArray rows : new JSONArray[]{sample.getJSONObject("app").getJSONArray("question"),
                sample.getJSONObject("server").getJSONArray("question")})
            for (int i = 0; i < rows.length(); i++)
                questions.put(rows.getJSONObject(i).getString("id"), rows.getJSONObject(i));
    }

    /**
     * Stores a new question: {"status":"200","error":""}, or another status with the error's text.
     * The description is kept URL-encoded, as answers are and as the app decodes both.
     */
    private static JSONObject ask(Map<String, String> params) throws Exception {
        if (!events.contains(params.get("eventid")))
            return error("404", "Unknown event");
        if (params.getOrDefault("description", "").trim().isEmpty())
            return error("400", "The question is empty");
        JSONObject question = new JSONObject()
                .put("id", "q" + (questions.size() + 1))
                .put("eventid", params.get("eventid"))
                .put("question_sessionid", params.get("sessionid"))
                .put("question_speakerid", params.get("speakerid"))
                .put("question_registrantid", params.get("registrant"))
                .put("question_description", URLEncoder.encode(params.get("description"), StandardCharsets.UTF_8))
                .put("question_anonymous", params.getOrDefault("anonymous", "0"))
                .put("question_askedbyname", params.get("askbyname"))
                .put("question_askedbycompany", params.get("askbycompany"))
                .put("question_isanswered", "0");
        questions.put(question.getString("id"), question);
        last = question;
        System.out.println("server: question stored " + question);
        return error("200", "");
    }

    private static JSONObject get(String id) {
        JSONObject question = questions.get(id);
        return question != null ? question : error("404", "No such question");
    }

    /** Stores the answer and marks the question answered: the question, or the error's text. */
    private static JSONObject answer(Map<String, String> params) throws Exception {
        JSONObject question = questions.get(params.get("questionid"));
        if (question == null)
            return error("404", "No such question");
        if (params.getOrDefault("answer", "").trim().isEmpty())
            return error("400", "The answer is empty");
        question.put("question_answer", params.get("answer")).put("question_isanswered", "1");
        last = question;
        System.out.println("server: answer stored " + question);
        return question;
    }

    /** The question asked or answered last, as the server holds it. */
    public static synchronized JSONObject last() {
        return last;
    }

    private static JSONObject error(String status, String text) {
        return new JSONObject(Map.of("status", status, "error", text));
    }
}
