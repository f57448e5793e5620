/*
 * Offers overloaded apply hooks, one per engine element: a route outcome, a poll result, a session
 * payload, each node kind, a route payload and a step list. A subclass overrides only the ones it
 * needs to rewrite the value handed in. Which overload runs is fixed at compile time by the static
 * argument types, not by the runtime class of the node.
 */
package app.pipeline.transform;

import java.util.List;

import app.pipeline.core.engine.Invocation;
import app.pipeline.core.engine.Outcome;
import app.pipeline.core.engine.Payload;
import app.pipeline.core.engine.Route;
import app.pipeline.core.engine.Session;
import app.pipeline.core.engine.nodes.Filter2;
import app.pipeline.core.engine.nodes.Joiner;
import app.pipeline.core.engine.nodes.Mapper;
import app.pipeline.core.engine.nodes.Sink;
import app.pipeline.core.engine.nodes.Splitter;
import app.pipeline.core.engine.nodes.Stage;
import app.pipeline.core.engine.steps.Step;

/**
 * Base hooks; every default implementation returns its last argument unchanged.
 */
public abstract class TransformSet {

    /**
     * The outcome hook is the only one that takes no Session.
     */
    public Outcome apply(Invocation invocation, Route route, Outcome outcome) {
        return outcome;
    }

    public PollQuestionResult apply(Invocation invocation, Session session, PollQuestionResult pollQuestionResult) {
        return pollQuestionResult;
    }

    public Payload<?> apply(Invocation invocation, Session session, Payload<?> payload) {
        return payload;
    }

    /**
     * The node-specific payload hooks are independent, so overriding one leaves the others passing
     * payloads through.
     */
    public Payload<?> apply(Invocation invocation, Splitter splitter, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Joiner joiner, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Mapper mapper, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Sink sink, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Stage stage, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Filter2 filter, Session session, Payload<?> payload) {
        return payload;
    }

    public Payload<?> apply(Invocation invocation, Route route, Session session, Payload<?> payload) {
        return payload;
    }

    /**
     * An override that edits this list in place changes the caller's list object too.
     */
    public List<Step> apply(Invocation invocation, Session session, List<Step> payload) {
        return payload;
    }
}
