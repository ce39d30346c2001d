package portal.core.exception;

import armrlang.java.InvalidArmrAppException;
import armrlang.java.InvalidArmrSyntaxError;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.http.HttpServletRequest;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.ldap.CommunicationException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Last resort exception handler, used when no other more precise exception exists
 */

@ControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class GlobalExceptionHandler {

    /**
     * Lowest order, so other advice such as MultiTenancyExceptionHandler is consulted first.
     * Within this class Spring picks the handler whose exception type is closest to the thrown
     * one, so Exception.class only takes what nothing else matches.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);


    /**
     * Handler for every exception that is not handle from another handler.
     * @param e 
     * @param request 
     * @return {@link ResponseEntity<Object>}
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleException(Exception e, HttpServletRequest request) {
        // Null body: the client gets only the 500 status and the error id header.
        return handleAnyException(e, request, HttpStatus.INTERNAL_SERVER_ERROR, null);
    }

    /**
     * Logs the exception and returns the custom ErrorId header in the HTTP response
     * @param e 
     * @param request 
     * @param httpStatus
     * @param responseBody
     * @return {@link ResponseEntity<Object>}
     */
    protected ResponseEntity<Object> handleAnyException(Exception e, HttpServletRequest request, HttpStatus httpStatus, Object responseBody) {
        // The millisecond timestamp is the error id, written to both the log and the X-WTK-ErrorId
        // header so a client report can be matched to a log line. Two errors in the same
        // millisecond share an id.
        long ts = System.currentTimeMillis();
        logException(e, request, ts);
        return ResponseEntity
                .status(httpStatus)
                .header("X-WTK-ErrorId", String.valueOf(ts))
                .body(responseBody);
    }
    
    /**
     * Logs the exception together with the error id, the user and the remote host.
     * @param e
     * @param request
     * @param ts
     */
    private void logException(Exception e, HttpServletRequest request, long ts) {
        // The exception is the last argument with no placeholder, so SLF4J logs its stack trace.
        // getRemoteUser() is null for unauthenticated requests and is then logged as "null".
        LOG.error("{}({}) by user '{}' from {}({}):", e.getClass().getSimpleName(), ts, request.getRemoteUser(), request.getRemoteHost(),  request.getRemoteAddr(), e);
    }

    /**
     * Handle MethodArgumentNotValidException . Triggered when an object fails @Valid validation.
     * If its a validation exception return a BAD_REQUEST(400) status of its fields.
     *
     * @param e The {@link MethodArgumentNotValidException}
     * @return An {@link ResponseEntity} object
     */
    @ExceptionHandler({MethodArgumentNotValidException.class, IllegalArgumentException.class, HttpMessageNotReadableException.class})
    public ResponseEntity<Object> handleMethodArgumentNotValidException(Exception e, HttpServletRequest request) {
        // Any IllegalArgumentException escaping a controller also becomes a 400 here. The
        // exception message is the whole body.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getMessage());
    }

    /**
     * Handle ValidationException. Triggered if a single entity hits multiple validation constraints
     * If its a exception return a BAD_REQUEST(400) status of its fields.
     *
     * @param e The {@link ValidationException}
     * @return An {@link ResponseEntity} object
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<Object> handleValidationException(ValidationException e, HttpServletRequest request) {
        // PasswordComplexityException, as a subclass, lands here too. The body is the set of
        // validation errors.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getValidationErrors());
    }

    /**
     * Handle InvalidArmrAppException.
     *
     * @param e The {@link InvalidArmrAppException}
     * @return An {@link ResponseEntity} object
     */
    @ExceptionHandler(InvalidArmrAppException.class)
    public ResponseEntity<Object> handleInvalidArmrAppException(InvalidArmrAppException e, HttpServletRequest request) {
        // Application and syntax errors share INVALID_ARMR_FILE, and only the message tells them
        // apart.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, new ArmrParsingError(ErrorCode.INVALID_ARMR_FILE, e.getMessage()));
    }

    /**
     * Handle InvalidArmrSyntaxError
     *
     * @param e The {@link InvalidArmrSyntaxError}
     * @return An {@link ResponseEntity} object
     */
    @ExceptionHandler(InvalidArmrSyntaxError.class)
    public ResponseEntity<Object> handleInvalidArmrSyntaxError(InvalidArmrSyntaxError e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, new ArmrParsingError(ErrorCode.INVALID_ARMR_FILE, e.getMessage()));
    }

    /**
     * Handler for {@link DuplicatedEntityException} when a duplicate entity is entered;
     * @param e
     * @param request
     * @return {@link ResponseEntity}
     */
    @ExceptionHandler(DuplicatedEntityException.class)
    public ResponseEntity<Object> handleDuplicatedEntityException(DuplicatedEntityException e, HttpServletRequest request) {
        // getBody() carries both the error code and the message given at construction.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getBody());
    }

    /**
     * Handler for {@link InvalidOperationException}.
     * Triggered when an operation is not allowed.
     * @param e
     * @param request
     * @return {@link ResponseEntity}
     */
    @ExceptionHandler(InvalidOperationException.class)
    public ResponseEntity<Object> handleInvalidOperationException(InvalidOperationException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getBody());
    }

    /**
     * Handle BadCredentials, Jwt, UsernameNotFound, Disabled and AuthenticationService Exceptions. Triggered when authentication is not successful.
     *
     * @param e The exception
     * @return An {@link ResponseEntity} object
     */
    @ExceptionHandler({ BadCredentialsException.class, JwtException.class, UsernameNotFoundException.class,
            DisabledException.class, AuthenticationServiceException.class })
    public ResponseEntity<Object> handleUnauthorizedException(Exception e, HttpServletRequest request) {
        // DisabledException has its own 401 here. Other AccountStatusException subclasses not
        // named in this class fall through to the 500 handler.
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, null);
    }

    /**
     * Handler for {@link InvalidPasswordException}. Triggered whenever a bad authentication occurs,
     * ie given user password is  invalid.
     *
     * @param e           The {@link InvalidPasswordException} exception
     * @return proper ResponseEntity
     */
    @ExceptionHandler(InvalidPasswordException.class)
    public ResponseEntity<Object> handleInvalidPasswordException(InvalidPasswordException e, HttpServletRequest request) {
        // The token from the exception is returned to the client alongside PASSWORD_INVALID.
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorTokenResponseBody(ErrorCode.PASSWORD_INVALID, e.getToken()));
    }

    /**
     * Handler for {@link LockedException}. Triggered whenever a bad authentication occurs
     * and user account is locked.
     * @param e 
     *
     * @return proper ResponseEntity
     */
    @ExceptionHandler(LockedException.class)
    public ResponseEntity<Object> handleAccountLockedException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorResponseBody(ErrorCode.ACCOUNT_LOCKED));
    }
    
    /**
     * Handler for {@link CommunicationException}. Triggered when there is a timeout in attempting a connection with an LDAP server
     * @param e 
     *
     * @return proper ResponseEntity
     */
    @ExceptionHandler(CommunicationException.class)
    public ResponseEntity<Object> handleCommunicationException(CommunicationException e, HttpServletRequest request) {
        // Every LDAP CommunicationException maps to LDAP_SERVER_TIMEOUT, whatever its underlying
        // cause.
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorResponseBody(ErrorCode.LDAP_SERVER_TIMEOUT));
    }
    
    /**
     * Handler for {@link AccessDeniedException}. Triggered when a user tries to access to a forbidden resource.
     * @param e 
     * @param request 
     * @return {@link ResponseEntity<Object>}
     */
    @ExceptionHandler({AccessDeniedException.class, AuthorizationDeniedException.class})
    public ResponseEntity<Object> handleAccessDeniedException(Exception e, HttpServletRequest request) {
        // Both Spring Security denial types map to 403, with the exception message included in the
        // body.
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, new ErrorResponseBody(ErrorCode.ACCESS_DENIED, e.getMessage()));
    }

    /**
     * Handle when Account tries to import more than the max allowed users from a csv file
     *
     * @param e Exception
     * @return An {@link ResponseEntity}
     */
    @ExceptionHandler(TooManyRecordsException.class)
    public ResponseEntity<Object> handleTooManyRecordsException(TooManyRecordsException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, e.getExportingError());
    }

    /**
     * Handler for InvalidInstanceStatusException
     *
     * @param e exception
     * @param request 
     * @return an http response body for the given exception
     */
    @ExceptionHandler(InvalidInstanceStatusException.class)
    public ResponseEntity<Object> handleInvalidInstanceStatusException(InvalidInstanceStatusException e, HttpServletRequest request) {
        // 403 with no body. The message only reaches the log.
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, null);
    }

    /**
     * Handler for ResourceNotFoundException
     * @param e 
     * @param request 
     *
     * @return proper ResponseEntity
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<Object> handleResourceNotFoundException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.NOT_FOUND, null);
    }

    /**
     * Rethrows {@link NoResourceFoundException} so that it is not handled here.
     * @param ex
     */
    @ExceptionHandler(NoResourceFoundException.class)
    public final ResponseEntity<Object> rethrowNoResourceFoundException(final Exception ex) throws Exception {
        // Rethrowing leaves this advice without a result, so the exception is neither logged here
        // nor turned into a 500. Spring's later resolvers then handle it, which for this type
        // gives a 404.
        throw ex;
    }

    /**
     * Handler for if we do not establish a connection to ES.
     *
     * @param e ConnectException
     * @param request 
     * @return An {@link ResponseEntity}
     */
    @ExceptionHandler(ConnectException.class)
    public ResponseEntity<Object> handleConnectException(ConnectException e, HttpServletRequest request) {
        // Any ConnectException reaching a controller is reported as ES_UNAVAILABLE with 504,
        // whichever connection failed.
        return handleAnyException(e, request, HttpStatus.GATEWAY_TIMEOUT, new ErrorResponseBody(ErrorCode.ES_UNAVAILABLE));
    }

    /**
     * Handle exception for invalid token
     * @param ex InvalidTokenException
     * @param request 
     * @return A {@link ResponseEntity}
     */
    @ExceptionHandler(InvalidTokenException.class)
    public ResponseEntity<Object> handleInvalidTokenException(InvalidTokenException ex, HttpServletRequest request) {
        // Unlike the password handler, the body carries the code from the exception, e.g.
        // TOKEN_EXPIRED, and no token.
        return handleAnyException(ex, request, HttpStatus.BAD_REQUEST, new ErrorResponseBody(ex.getErrorCode()));
    }
}
