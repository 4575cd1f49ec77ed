/*
 * Serves the REST endpoints under /rules that create, update, delete, list, inspect and evaluate
 * rules, converting between request and response DTOs and the rule objects handled by the injected
 * services. Each endpoint first runs an access check inherited from the base controller, then
 * delegates to the management, assignment or evaluation service and wraps the outcome with a
 * response builder. On create and update, syntax and semantic failures are caught and returned as
 * a bad-request body that echoes the submitted definition with its errors, while read and evaluate
 * endpoints report syntax and semantic errors inside an OK response. Requirement and authorization
 * exceptions thrown from any endpoint are turned by the two handlers at the end into messages and
 * not-found, bad-request or forbidden responses.
 */
package com.zaltadex.iwc.rest.internal.rules;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.rules.domain.AlertNameMappingDto;
import com.zaltadex.iwc.rest.internal.rules.domain.EvaluationDto;
import com.zaltadex.iwc.rest.internal.rules.domain.RuleDefinitionDto;
import com.zaltadex.iwc.rest.internal.rules.domain.RuleDetailDto;
import com.zaltadex.iwc.rest.internal.rules.domain.RuleDto;
import com.zaltadex.iwc.rest.internal.rules.domain.RuleSummaryDto;
import com.zaltadex.iwc.rest.internal.rules.domain.SemanticErrorDto;
import com.zaltadex.iwc.rest.internal.rules.domain.ValidationDto;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.telletix.dpa.core.user.permission.UserPermissionService;
import com.telletix.dpa.custom.properties.AggregatedCustomPropertiesInfoProvider;
import com.telletix.dpa.rules.RuleAssignmentService;
import com.telletix.dpa.rules.RuleEvaluationContextFactory;
import com.telletix.dpa.rules.RuleEvaluationService;
import com.telletix.dpa.rules.RuleManagementService;
import com.telletix.dpa.rules.domain.EvaluationResult;
import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleAssignments;
import com.telletix.dpa.rules.domain.RuleAuthorizationException;
import com.telletix.dpa.rules.domain.RuleData;
import com.telletix.dpa.rules.domain.RuleDefinitionValidationException;
import com.telletix.dpa.rules.domain.RuleSemanticsValidationException;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.RuleValidationException;
import com.telletix.dpa.rules.domain.SemanticError;
import com.telletix.dpa.rules.requirements.Requirement;
import com.telletix.dpa.rules.requirements.RuleDefinitionRequirement;
import com.telletix.dpa.rules.requirements.RuleLengthRequirement;
import com.telletix.dpa.rules.requirements.RuleNonEmptyRequirement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller keeps no mutable state of its own: its only fields are the six final services,
 * set once in the constructor.
 */
@RestController
@RequestMapping("/rules")
@Api(tags = "Rules Controller")
public class RuleController extends RepositoryRestController {

    private final RuleManagementService ruleManagementService;

    private final AlertManagementService alertManagementService;

    private final RuleEvaluationService ruleEvaluationService;

    private final RuleAssignmentService ruleAssignmentService;

    /**
     * Used in two ways: its property names are passed to create and update, and the provider
     * itself is handed to every evaluation context factory built below.
     */
    private final AggregatedCustomPropertiesInfoProvider customPropertiesService;

    /**
     * Used only by getRuleDetail, which evaluates against the databases this service reports as
     * viewable; the other evaluation endpoints use every database in the repository.
     */
    private final UserPermissionService userPermissionService;

    /**
     * The qualifier selects the bean named databaseCustomPropertiesService rather than resolving
     * the provider by type alone.
     */
    @Autowired
    public RuleController(final RuleManagementService ruleManagementService,
                          final AlertManagementService alertManagementService,
                          final RuleEvaluationService ruleEvaluationService,
                          final RuleAssignmentService ruleAssignmentService,
                          @Qualifier("databaseCustomPropertiesService") final AggregatedCustomPropertiesInfoProvider customPropertiesService,
                          final UserPermissionService userPermissionService) {
        this.ruleManagementService = ruleManagementService;
        this.alertManagementService = alertManagementService;
        this.ruleEvaluationService = ruleEvaluationService;
        this.ruleAssignmentService = ruleAssignmentService;
        this.customPropertiesService = customPropertiesService;
        this.userPermissionService = userPermissionService;
    }

    @PostMapping
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Rule definition is invalid")
    })
    @ApiOperation(value = "Create a new rule.")
    public ResponseEntity<RestResponse<RuleDto>> createRule(@RequestBody final RuleDefinitionDto ruleDefinition) throws RepositoryAccessException,
            RepositoryNotAccessibleException, RuleValidationException {
        // Runs before any service call, so if it throws, no rule is created; the write endpoints
        // use this AndDemo variant, while the read endpoints further down call
        // preventAccessForUserRoles with the same two roles.
        preventAccessForUserRolesAndDemo("Create rule", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // Both error holders start empty and at most one is replaced, by whichever catch block
        // runs, so a bad-request body carries either syntax errors or semantic errors, never both.
        List<String> syntaxErrors = List.of();
        Set<SemanticError> semanticErrors = Set.of();
        try {
            // fromDto passes a null body through as null; a RuleDefinitionValidationException
            // raised here is not caught locally and reaches the exception handler at the bottom of
            // the class.
            final Rule createdRule = ruleManagementService.createRule(fromDto(ruleDefinition),
                                                                      customPropertiesService.getPropertyNames());
            // The response is built from the rule the service returns, so the id in the body is
            // the one the service assigned, not anything from the request.
            return buildCreatedResponse(toDto(createdRule.getId(), createdRule.getName(),
                                              createdRule.getDescription(), createdRule.getRuleExpression()));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
            RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SYNTAX, MessageSeverity.ERROR);
        } catch (RuleSemanticsValidationException e) {
            // Copied into a HashSet to fit the Set parameter of toDto; semantic errors that are
            // equal collapse into one entry.
            semanticErrors = new HashSet<>(e.getErrors());
            RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SEMANTICS, MessageSeverity.ERROR);
        }
        // Reached only after one of the two catch blocks; the body echoes the submitted fields
        // with a null id, because the five-argument toDto passes null as the rule id.
        return buildBadRequestResponse(toDto(ruleDefinition.getName(), ruleDefinition.getDescription(),
                                             ruleDefinition.getRuleExpression(),
                                             syntaxErrors, semanticErrors));
    }

    @PutMapping(value = "/{ruleId}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Rule definition is invalid"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    public ResponseEntity<RestResponse<RuleDto>> updateRule(@PathVariable("ruleId") final int ruleId,
                                                            @RequestBody final RuleDefinitionDto ruleDefinition) throws RepositoryAccessException,
            RepositoryNotAccessibleException, RuleValidationException {
        preventAccessForUserRolesAndDemo("Update rule", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        List<String> syntaxErrors = List.of();
        Set<SemanticError> semanticErrors = Set.of();
        try {
            // updateRule returns nothing, so the response echoes the request fields under the path
            // id instead of re-reading the stored rule.
            ruleManagementService.updateRule(ruleId, fromDto(ruleDefinition), customPropertiesService.getPropertyNames());
            return buildOkResponse(toDto(ruleId, ruleDefinition.getName(), ruleDefinition.getDescription(),
                                         ruleDefinition.getRuleExpression()));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
            RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SYNTAX, MessageSeverity.ERROR);
        } catch (RuleSemanticsValidationException e) {
            semanticErrors = new HashSet<>(e.getErrors());
            RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SEMANTICS, MessageSeverity.ERROR);
        }
        // Same shape as in createRule: the id in the bad-request body is null even though the path
        // carried one.
        return buildBadRequestResponse(toDto(ruleDefinition.getName(), ruleDefinition.getDescription(),
                                             ruleDefinition.getRuleExpression(),
                                             syntaxErrors, semanticErrors));
    }

    @DeleteMapping(value = "/{ruleId}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Deleted"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    public ResponseEntity<RestResponse<Void>> deleteRule(@PathVariable("ruleId") final int ruleId) throws RepositoryAccessException,
            RepositoryNotAccessibleException, RuleDefinitionValidationException {
        preventAccessForUserRolesAndDemo("Delete rule", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // Whether a missing id throws is decided by the service; if it throws
        // RuleDefinitionValidationException with ID_EXISTS missing, the handler below answers 404.
        ruleManagementService.deleteRule(ruleId);
        return buildOkResponse();
    }

    @DeleteMapping
    @ApiResponses({@ApiResponse(code = 200, message = "Deleted")})
    public ResponseEntity<RestResponse<Void>> deleteRules(@RequestBody final List<Integer> ruleIds) throws RepositoryAccessException,
            RepositoryNotAccessibleException {
        preventAccessForUserRolesAndDemo("Delete rules", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // Calls the overload that takes a list; the no-argument overload used by deleteAllRules is
        // a separate operation.
        ruleManagementService.deleteRules(ruleIds);
        return buildOkResponse();
    }

    /**
     * Spring prefers a literal path segment over a path variable, so DELETE /rules/all lands here
     * and not in deleteRule, whose ruleId is an int.
     */
    @DeleteMapping(value = "/all")
    @ApiResponses({@ApiResponse(code = 200, message = "Deleted")})
    public ResponseEntity<RestResponse<Void>> deleteAllRules() throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The only endpoint guarded by an admin check instead of the role-exclusion check, since
        // it removes every rule through the no-argument deleteRules.
        validateAdminRights("Delete rules.");
        ruleManagementService.deleteRules();
        return buildOkResponse();
    }

    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    @GetMapping(value = "/{ruleId}")
    public ResponseEntity<RestResponse<RuleDto>> getRule(@PathVariable("ruleId") final int ruleId) throws RepositoryAccessException,
            RuleValidationException, RepositoryNotAccessibleException {
        // Read endpoints use the check without the AndDemo suffix, so they stay open to callers
        // the write endpoints turn away under that variant.
        preventAccessForUserRoles("Get rule", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        final Rule rule = ruleManagementService.getRule(ruleId);
        List<String> syntaxErrors = List.of();
        // Evaluates against every monitored database in the repository, with no filtering by the
        // caller's view permissions; three databases with ids 1, 4 and 7 give the list [1, 4, 7].
        List<Integer> databaseIds = Arrays.stream(getRepository().getDatabases())
                                          .map(MonitoredDatabase::getId)
                                          .collect(Collectors.toList());
        Optional<EvaluationResult> result = Optional.empty();
        try {
            // The context factory is built per request from the expression; building it and
            // evaluating can both throw a syntax exception, and one catch covers both, leaving
            // result empty.
            final RuleEvaluationContextFactory ruleEvaluationContextFactory = ruleEvaluationService.getRuleEvaluationContextFactory(
                    rule.getRuleExpression(), customPropertiesService, getRepository());
            // ofNullable makes a null evaluation result behave like the syntax-failure path: no
            // semantic errors and, elsewhere, no matching databases.
            result = Optional.ofNullable(ruleEvaluationService.eval(rule.getRuleExpression(), databaseIds, ruleEvaluationContextFactory));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
        }
        // Semantic errors come only from a successful evaluation, so in this method syntax errors
        // and semantic errors are never both filled.
        final Set<SemanticError> semanticErrors = result.map(EvaluationResult::getSemanticErrors).orElse(Collections.emptySet());
        // Answers OK even for an invalid stored expression, with the errors in the body; the
        // matching database ids computed by eval are not part of RuleDto and are dropped.
        return buildOkResponse(toDto(ruleId, rule.getName(), rule.getDescription(), rule.getRuleExpression(),
                                     syntaxErrors, semanticErrors));
    }

    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    @GetMapping(value = "/{ruleId}/detail")
    public ResponseEntity<RestResponse<RuleDetailDto>> getRuleDetail(@PathVariable("ruleId") final int ruleId) throws RepositoryAccessException,
            RepositoryNotAccessibleException, RuleValidationException {
        preventAccessForUserRoles("Get rule detail", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        final Rule rule = ruleManagementService.getRule(ruleId);
        // A rule with no alert assignments may yield null here; requireNonNullElse turns that into
        // an empty set so the loop below simply does nothing.
        final Set<Integer> alertIds = Objects.requireNonNullElse(ruleAssignmentService.getRuleAssignments(ruleId).getEntitiesForType(RuleAssignableEntityType.ALERT),
                                                                 Set.of());
        // A HashMap, so the order of the alert name list in the response is not defined.
        final Map<Integer, String> alertNames = new HashMap<>();
        // Looks up each alert by its id as a string and skips any lookup that returns null; with
        // alert ids {3, 9} and only alert 3 found, the response lists one alert.
        for (final Integer alertId : alertIds) {
            Optional
                    .ofNullable(alertManagementService.getAlert(getRepository(), String.valueOf(alertId)))
                    .ifPresent(alert -> {
                        alertNames.put(alertId, alert.getName());
                    });
        }
        List<String> syntaxErrors = List.of();
        Optional<EvaluationResult> result = Optional.empty();
        try {
            final RuleEvaluationContextFactory ruleEvaluationContextFactory = ruleEvaluationService.getRuleEvaluationContextFactory(
                    rule.getRuleExpression(), customPropertiesService, getRepository());
            // Unlike getRule and the evaluation endpoints, matches are limited to the ids the
            // permission service reports as viewable.
            result = Optional.ofNullable(ruleEvaluationService.eval(rule.getRuleExpression(),
                    userPermissionService.getIdsOfViewableDatabases(), ruleEvaluationContextFactory));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
        }
        final Set<SemanticError> semanticErrors = result.map(EvaluationResult::getSemanticErrors).orElse(Collections.emptySet());
        // Uses the id from the loaded rule, not the path variable; matching database ids fall back
        // to an empty set when evaluation failed or returned null.
        return buildOkResponse(toDto(rule.getId(), rule.getName(), rule.getDescription(), rule.getRuleExpression(),
                                     alertNames.entrySet().stream().map(entry -> new AlertNameMappingDto(entry.getKey(), entry.getValue()))
                                               .collect(Collectors.toList()),
                                     syntaxErrors, semanticErrors, result.map(EvaluationResult::getMatchingDbIds).orElse(Collections.emptySet())));
    }

    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    @GetMapping
    public ResponseEntity<RestResponse<List<RuleSummaryDto>>> getRules() throws RepositoryAccessException, RepositoryNotAccessibleException {
        preventAccessForUserRoles("Get rules", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // All assignments are fetched once before the stream instead of one lookup per rule.
        final RuleAssignments ruleAssignments = ruleAssignmentService.getAllAssignments();
        return buildOkResponse(ruleManagementService.getRules().stream()
                                                    .map(rule -> new RuleSummaryDto(rule.getId(),
                                                                                    rule.getName(),
                                                                                    rule.getDescription(),
                                                                                    Optional.ofNullable(ruleAssignments.getRuleAssignments(rule.getId()))
                                                                                            .map(assignments -> assignments.getNumberOfAssignedEntities(RuleAssignableEntityType.ALERT))
                                                                                            .orElse(0))).collect(Collectors.toList()));
    }

    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    @PostMapping(value = "/filter/property-name")
    public ResponseEntity<RestResponse<List<RuleDefinitionDto>>> getRulesWhichUseProperty(@RequestBody List<String> propertyNames) throws RepositoryAccessException,
            RepositoryNotAccessibleException {
        preventAccessForUserRoles("Get rules which use property", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // Returns the rules whose expressions reference at least one of the requested custom
        // property names.
        return buildOkResponse(ruleManagementService.getRules().stream()
                                                    .filter(rule -> {
                                                        try {
                                                            // Exact string match through List.contains: a rule
                                                            // using properties [cpu, owner] is kept for the
                                                            // request [owner] but not for [Owner].
                                                            return ruleEvaluationService.getUsedProperties(rule.getRuleExpression()).getCustomProps().stream()
                                                                                        .anyMatch(propertyNames::contains);
                                                        } catch (RuleSyntaxValidationException e) {
                                                            // A rule whose expression no longer parses is left
                                                            // out instead of failing the whole request.
                                                            return false;
                                                        }
                                                    })
                                                    .map(rule -> toDefinitionDto(rule.getId(), rule.getName(), rule.getDescription(), rule.getRuleExpression()))
                                                    .collect(Collectors.toList()));
    }

    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    @GetMapping(value = "/{ruleId}/evaluation")
    public ResponseEntity<RestResponse<EvaluationDto>> evaluateExisting(@PathVariable("ruleId") final int ruleId) throws RepositoryAccessException,
            RuleValidationException, RepositoryNotAccessibleException {
        preventAccessForUserRoles("Evaluate", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        // Same evaluation path as getRule, but the response is an EvaluationDto that keeps the
        // matching database ids.
        final Rule rule = ruleManagementService.getRule(ruleId);
        List<String> syntaxErrors = List.of();
        List<Integer> databaseIds = Arrays.stream(getRepository().getDatabases())
                                          .map(MonitoredDatabase::getId)
                                          .collect(Collectors.toList());
        Optional<EvaluationResult> result = Optional.empty();
        try {
            final RuleEvaluationContextFactory ruleEvaluationContextFactory = ruleEvaluationService.getRuleEvaluationContextFactory(
                    rule.getRuleExpression(), customPropertiesService, getRepository());
            result = Optional.ofNullable(ruleEvaluationService.eval(rule.getRuleExpression(), databaseIds, ruleEvaluationContextFactory));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
        }
        // The semantic error set is copied into a list because the toDto overloads take a List;
        // its order follows the set's iteration order.
        return buildOkResponse(toDto(syntaxErrors, new ArrayList<>(result.map(EvaluationResult::getSemanticErrors).orElse(Collections.emptySet())),
                                     result.map(EvaluationResult::getMatchingDbIds).orElse(Collections.emptySet())));
    }

    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Rule not found")
    })
    @PostMapping(value = "/evaluation")
    public ResponseEntity<RestResponse<EvaluationDto>> evaluate(@RequestBody final String ruleExpression) throws RepositoryAccessException,
            RuleValidationException, RepositoryNotAccessibleException {
        preventAccessForUserRoles("Evaluate", IgniteRole.USER_MANAGER, IgniteRole.READ_ONLY);
        List<String> syntaxErrors = List.of();
        List<Integer> databaseIds = Arrays.stream(getRepository().getDatabases())
                                          .map(MonitoredDatabase::getId)
                                          .collect(Collectors.toList());
        Optional<EvaluationResult> result = Optional.empty();
        try {
            final RuleEvaluationContextFactory ruleEvaluationContextFactory = ruleEvaluationService.getRuleEvaluationContextFactory(
                    ruleExpression, customPropertiesService, getRepository());
            // The expression is evaluated against all repository databases, as in
            // evaluateExisting; a syntax failure leaves matches and semantic errors empty.
            result = Optional.ofNullable(ruleEvaluationService.eval(ruleExpression, databaseIds, ruleEvaluationContextFactory));
        } catch (RuleSyntaxValidationException e) {
            syntaxErrors = e.getErrors();
        }
        return buildOkResponse(toDto(syntaxErrors, new ArrayList<>(result.map(EvaluationResult::getSemanticErrors).orElse(Collections.emptySet())),
                                     result.map(EvaluationResult::getMatchingDbIds).orElse(Collections.emptySet())));
    }

    /**
     * Returns null for a null body instead of throwing, leaving the service to decide how missing
     * data is reported.
     */
    private RuleData fromDto(final RuleDefinitionDto ruleDefinition) {
        return ruleDefinition == null ? null :
                new RuleData(ruleDefinition.getName(), ruleDefinition.getDescription(),
                             ruleDefinition.getRuleExpression());
    }

    private EvaluationDto toDto(final List<String> syntaxErrors, final List<SemanticError> semanticErrors,
                                final Set<Integer> matchingDbIds) {
        // Wraps the evaluation outcome; the semantic errors pass through the grouping overload
        // below.
        return new EvaluationDto(syntaxErrors, toDto(semanticErrors), matchingDbIds);
    }

    private ValidationDto toDto(final List<String> syntaxErrors, final List<SemanticError> semanticErrors) {
        // Every validation payload, inside a RuleDto or an EvaluationDto, reaches the grouping
        // step through this method or the one above.
        return new ValidationDto(syntaxErrors, toDto(semanticErrors));
    }

    /**
     * Groups messages by error position: errors (5, a), (5, b) and (12, c) become two DTOs, (5,
     * [a, b]) and (12, [c]); messages keep input order within a group, but groupingBy collects
     * into a HashMap, so group order is not defined, and empty input gives an empty list.
     */
    private List<SemanticErrorDto> toDto(final List<SemanticError> semanticErrors) {
        return semanticErrors.stream()
                             .collect(Collectors.groupingBy(SemanticError::getPosition, Collectors
                                     .mapping(SemanticError::getErrorMessage, Collectors.toList())))
                             .entrySet()
                             .stream()
                             .map(error -> new SemanticErrorDto(error.getKey(), error.getValue()))
                             .collect(Collectors.toList());
    }

    private RuleDto toDto(final String name, final String description, final String ruleExpression,
                          final List<String> syntaxErrors, final Set<SemanticError> semanticErrors) {
        // Used for bad-request bodies, where no stored rule exists yet, so the id is always null.
        return toDto(null, name, description, ruleExpression, syntaxErrors, semanticErrors);
    }

    private RuleDto toDto(final Integer ruleId, final String name, final String description,
                          final String ruleExpression) {
        // Used for successful create and update responses, which by then carry no errors.
        return toDto(ruleId, name, description, ruleExpression, List.of(), Set.of());
    }

    private RuleDefinitionDto toDefinitionDto(final Integer ruleId, final String name, final String description,
                                              final String ruleExpression) {
        return new RuleDefinitionDto(ruleId, name, description, ruleExpression);
    }

    /**
     * Every RuleDto in this class is built here; the Set of semantic errors is copied into a list
     * for the grouping step.
     */
    private RuleDto toDto(final Integer ruleId, final String name, final String description,
                          final String ruleExpression, final List<String> syntaxErrors,
                          final Set<SemanticError> semanticErrors) {
        return new RuleDto(ruleId, name, description, ruleExpression, toDto(syntaxErrors, new ArrayList<>(semanticErrors)));
    }

    /**
     * Combines the rule fields and the alert name mapping with a full evaluation payload,
     * including matching database ids.
     */
    private RuleDetailDto toDto(final Integer ruleId, final String name, final String description,
                                final String ruleExpression, final List<AlertNameMappingDto> alertNames,
                                final List<String> syntaxErrors, final Set<SemanticError> semanticErrors,
                                final Set<Integer> matchingDbIds) {
        return new RuleDetailDto(ruleId, name, description, ruleExpression, alertNames,
                                 toDto(syntaxErrors, new ArrayList<>(semanticErrors), matchingDbIds));
    }

    /**
     * Adds one message per distinct missing requirement, then picks the status: [UNIQUE_NAME,
     * NAME_LENGTH_LIMIT] gives two messages and 400, while any list containing ID_EXISTS gives
     * 404.
     */
    @ExceptionHandler(RuleDefinitionValidationException.class)
    public ResponseEntity<RestResponse<Void>> handleException(final RuleDefinitionValidationException e) {
        handleMissingRequirements(e.getMissingRequirements());
        // ID_EXISTS decides the status even when other requirements are missing too; their
        // messages are still added first.
        if (e.getMissingRequirements().contains(RuleDefinitionRequirement.ID_EXISTS)) {
            return buildNotFoundResponse();
        }
        return buildBadRequestResponse();
    }

    /**
     * Requirements are compared by reference against constants from three requirement types;
     * anything unmatched maps to GENERAL_EXCEPTION, and distinct keeps several unmatched
     * requirements from adding that code more than once while the order of first appearance is
     * kept.
     */
    private void handleMissingRequirements(final List<Requirement> requirements) {
        requirements.stream()
                    .map(requirement -> {
                        if (requirement == RuleDefinitionRequirement.ID_EXISTS) {
                            return ExceptionCode.RULE_ID_MISSING;
                        } else if (requirement == RuleDefinitionRequirement.UNIQUE_NAME) {
                            return ExceptionCode.RULE_NAME_DUPLICATE;
                        } else if (requirement == RuleDefinitionRequirement.DATA_PROVIDED) {
                            return ExceptionCode.RULE_DATA_MISSING;
                        } else if (requirement == RuleNonEmptyRequirement.NAME_NOT_EMPTY) {
                            return ExceptionCode.RULE_NAME_EMPTY;
                        } else if (requirement == RuleNonEmptyRequirement.RULE_EXPRESSION_NOT_EMPTY) {
                            return ExceptionCode.RULE_EXPRESSION_EMPTY;
                        } else if (requirement == RuleLengthRequirement.NAME_LENGTH_LIMIT) {
                            return ExceptionCode.RULE_NAME_TOO_LONG;
                        } else if (requirement == RuleLengthRequirement.DESCRIPTION_LENGTH_LIMIT) {
                            return ExceptionCode.RULE_DESCRIPTION_TOO_LONG;
                        } else if (requirement == RuleLengthRequirement.EXPRESSION_LENGTH_LIMIT) {
                            return ExceptionCode.RULE_EXPRESSION_TOO_LONG;
                        }
                        return ExceptionCode.GENERAL_EXCEPTION;
                    }).distinct()
                    .forEach(exception -> RestMessageHandler.addMessage(exception, MessageSeverity.ERROR));
    }

    /**
     * Any RuleAuthorizationException escaping an endpoint becomes a forbidden response whose body
     * carries the exception message.
     */
    @ExceptionHandler(RuleAuthorizationException.class)
    public ResponseEntity<RestResponse<String>> handleException(final RuleAuthorizationException e) {
        return buildForbiddenResponse(e.getMessage());
    }
}
