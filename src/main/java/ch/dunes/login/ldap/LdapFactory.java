/*
 * Connects to a directory server over JNDI to authenticate users, search for users, groups,
 * domains and organizational units, read and write entry attributes, and create groups, keeping
 * built LdapElement objects in an Ehcache cache. The constructor reads optional overrides for
 * object classes and attribute tags. initLdapProperties merges them with per-software defaults and
 * parses the configured URLs into the base DN; initCacheManager then sets up the cache. Each
 * operation opens a fresh InitialLdapContext through createNewLdapContext and closes it in a
 * finally block, unless the caller supplies the context. Searches go through executeSearch, which
 * builds a filter from the query mask and input text, and searchLdap, which turns each result into
 * an element via createLdapElement and the cache. The cache and the static LDAP_USED_ATTRIBUTES
 * array are shared state: most cache reads and writes happen inside synchronized(this) blocks, and
 * the array is overwritten by initLdapProperties.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.management.ManagementService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a factory able to do LDAP queries on a 'live' LDAP (usually Windows
 * Active Directory).
 */
@SuppressWarnings("all")
public class LdapFactory implements ILdapFactory
{

    // the object class which is mapped to our LDAP user type
    public static final String GENERIC_USER_OBJECT_CLASS = "_dunes_user";

    // the object class which is mapped to our LDAP group type
    public static final String GENERIC_GROUP_OBJECT_CLASS = "_dunes_group";

    // the member tag
    public static final String GENERIC_MEMBER_TAG = "_dunes_member";

    // the object class which is mapped to our LDAP user type
    private String userObjectClass = "user";

    // the object class which is mapped to our LDAP group type
    private String groupObjectClass = "group";

    // the member tag
    private String memberTag = "member";

    // the member-of tag
    private String memberOfTag = "memberOf";

    // the memberOf Attribute value
    private String memberAttrValueTag = "dn";

    // the object class which is mapped to our LDAP domain type
    private String domainObjectClass = "domain";

    // the object class which is mapped to our LDAP computer type
    private String computerObjectClass = "computer";

    // ADED: object class which is mapped to organizational unit
    private String ouObjectClass = "organizationalUnit";

    // Added : object class which is mapped to a container
    private String containerObjectClass = "container";

    // The domain 'ID' tag (used mgainly in the LDAP domain initialisation)
    private String domainIdTag = "dc";

    // the groupname tag
    private String groupNameTag = "name";

    // the user name tag
    private String userNameTag = "displayName";

    // the user mail tag
    private String mailTag = "mail";

    // the user id (uid or sAMAccountName) tag
    private String userIdTag = "uid";

    // the common name tag
    private String cnTag = "cn";

    // the description tag
    private String descriptionTag = "description";

    // for generic LdapBaseObject, this tag is used to do the search, for example an AD domain has
    // dc=mydomain,dc=com and an OpenLDAP domain has o=mydomain,c=COM so the tag for AD is like
    // this : (|(name=$INPUT)(sAMAccountName=$INPUT)), and for openLDAP (|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT))
    // as the result of a query replace $INPUT by the input text field content.
    private String partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";

    /**
     * Override values read once by the constructor through getCustomProperty, which makes each of
     * them non-null; a blank value means initLdapProperties keeps or picks the built-in default
     * for that setting.
     */
    private String customUserObjectClass;

    private String customGroupObjectClass;

    private String customMemberTag;

    private String customMemberOfTag;

    private String customMemberAttrValueTag;

    private String customDomainObjectClass;

    private String customComputerObjectClass;

    private String customOuObjectClass;

    private String customContainerObjectClass;

    private String customDomainIdTag;

    private String customGroupNameTag;

    private String customUserNameTag;

    private String customMailTag;

    private String customUserIdTag;

    private String customCnTag;

    private String customDescriptionTag;

    private String customIdPart;

    /**
     * Comma-split override list of attributes to fetch. An unset property splits into a single
     * blank entry, which hasCustomLdapUsedAttributes treats as no custom list; entries are used as
     * split, without trimming.
     */
    private String[] customLdapUsedAttributes;

    /**
     * Default attribute lists, one per known directory software; initLdapProperties copies one of
     * them into LDAP_USED_ATTRIBUTES unless a custom list is configured.
     */
    private static final String[] LDAP_OPENLDAP_USED_ATTRIBUTES = { "objectClass", "dn", "cn", "description", "sn",
            "uid", "mail", "member", "" };

    private static final String[] LDAP_EMBEDDED_USED_ATTRIBUTES = { "objectclass", "dn", "cn", "description", "sn",
            "uid", "mail", "uniquemember", "" };

    private static final String[] LDAP_AD_USED_ATTRIBUTES = { "objectClass", "dn", "cn", "description", "sn",
            "givenName", "userPrincipalName", "sAMAccountName", "displayName", "mail", "memberOf", "", "objectSid" };

    private static final String[] LDAP_EDIRECTORY_USED_ATTRIBUTES = { "objectClass", "dn", "cn", "givenName", "mail",
            "member", "", "uid", "sn" };

    private static final String[] LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES = { "objectClass", "dn", "cn", "description",
            "sn", "uid", "mail", "uniqueMember", "" };

    // This attributes are retrieved from the LDAP server in all ldap search operation
    public static String[] LDAP_USED_ATTRIBUTES;

    public static final int DEFAULT_LDAP_PORT = 389;

    public static final int DEFAULT_LDAP_SSL_PORT = 636;

    /**
     * Name of the one cache holding LdapElement objects. Keys are LdapName for DN lookups,
     * CompositeName for group SID lookups and the plain base string for the root domain; entries
     * under different key types never match each other.
     */
    public static final String LDAP_CACHE_NAME_USERS = "ldap-elements";

    // Debug flag.
    static private final boolean DEBUG = false;

    // Environment map
    private Map m_environement;

    // The connection url : between are separated by space
    private String m_connectionUrl;

    // The base.
    private String m_base;

    // Caching the elements
    private boolean isUsingCache = true;

    /**
     * Null when the cache is disabled by property or its setup failed before a manager was
     * created; every path except invalidateCacheManager checks isUsingCache before touching it.
     */
    private CacheManager ldapCacheManager;

    /**
     * Contains the LDAP server software. (Active Directory, OpenLdap)
     */
    private String m_ldapSoftware = null;

    // The Uris.
    private URI[] m_uri;

    // Root domain
    private LdapDomain m_ldapDomain = null;

    // Default Timeout (120sec)
    private int requestTimeout = 120000;

    protected static final Logger log = LoggerFactory.getLogger(LdapFactory.class);

    private static final String BAD_SUFFIX = "(|(name=*)(uid=*)))";

    /**
     * LdapFactory constructor.
     * 
     * @param environement
     *            the environment for LDAP connections
     * @deprecated
     */
    @Deprecated
    public LdapFactory(Hashtable environement)
    {
        // Hashtable implements Map, so the cast only selects the Map constructor.
        this((Map) environement);
    }

    /**
     * LdapFactory constructor.
     * 
     * @param environement
     *            the environment for LDAP connections
     */
    public LdapFactory(Map environement)
    {
        // Get the custom LDAP attribute if property exists
        customDomainIdTag = getCustomProperty("com.vmware.o11n.ldap.domainIdTag");
        customComputerObjectClass = getCustomProperty("com.vmware.o11n.ldap.computerObjectClass");
        customOuObjectClass = getCustomProperty("com.vmware.o11n.ldap.ouObjectClass");
        customContainerObjectClass = getCustomProperty("com.vmware.o11n.ldap.containerObjectClass");
        customGroupNameTag = getCustomProperty("com.vmware.o11n.ldap.groupNameTag");
        customUserNameTag = getCustomProperty("com.vmware.o11n.ldap.userNameTag");
        customMailTag = getCustomProperty("com.vmware.o11n.ldap.mailTag");
        customMemberOfTag = getCustomProperty("com.vmware.o11n.ldap.memberOfTag");
        customMemberAttrValueTag = getCustomProperty("com.vmware.o11n.ldap.memberAttrValueTag");
        customCnTag = getCustomProperty("com.vmware.o11n.ldap.cnTag");
        customDescriptionTag = getCustomProperty("com.vmware.o11n.ldap.descriptionTag");
        customDomainObjectClass = getCustomProperty("com.vmware.o11n.ldap.domainObjectClass");
        customUserObjectClass = getCustomProperty("com.vmware.o11n.ldap.userObjectClass");
        customGroupObjectClass = getCustomProperty("com.vmware.o11n.ldap.groupObjectClass");
        customIdPart = getCustomProperty("com.vmware.o11n.ldap.idPart");
        customMemberTag = getCustomProperty("com.vmware.o11n.ldap.memberTag");
        customLdapUsedAttributes = getCustomProperty("com.vmware.o11n.ldap.usedAttributes").split(",");
        customUserIdTag = getCustomProperty("com.vmware.o11n.ldap.userIdTag");

        // Must run after all custom fields are set, because it calls trim() on each of them. It
        // also parses the URL setting and throws RuntimeException when it is missing or malformed,
        // so construction fails in that case.
        this.initLdapProperties(environement);

        // Cache setup comes last and never throws; a failure only turns caching off.
        this.initCacheManager();
    }

    private void initCacheManager()
    {
        // Boolean.getBoolean is true only for the system property value 'true', ignoring case; any
        // other or missing value leaves caching on.
        final boolean disabled = Boolean.getBoolean("ch.dunes.ldap.cache-disabled");
        if (disabled)
        {
            isUsingCache = false;
            log.info("LDAP Cache is disabled by the property 'ch.dunes.ldap.cache-disabled', this may slow down vCO Server !");
        }
        else
        {
            try
            {
                // The config file is looked up under the server home directory. When that property
                // is unset or empty, the path becomes './/conf/caches/ldap-cache.xml', relative to
                // the working directory.
                String jbossPath = System.getProperty("server.home.dir");

                if ((jbossPath == null) || jbossPath.equals(""))
                {
                    jbossPath = "./";
                }

                try
                {
                    ldapCacheManager = CacheManager.newInstance(jbossPath + "/conf/caches/ldap-cache.xml");
                }
                catch (CacheException e)
                {
                    // A missing file is reported with its path, taken from the cause's message;
                    // any other config error gets a generic message. Both cases fall through to
                    // the programmatic defaults below.
                    if (e.getCause() instanceof FileNotFoundException)
                    {
                        log.info("Unable to load LDAP cache config file '"
                                + ((FileNotFoundException) e.getCause()).getMessage()
                                + "': setting the default values programmatically");

                    }
                    else
                    {
                        log.info("Unable to initialize LDAP cache from a config file : setting the default values programmatically");
                    }

                    // Defaults: at most 200 elements in memory, each dropped after 300 seconds
                    // idle or 300 seconds of life, least-recently-used eviction and no disk
                    // overflow. The element cache added by name below takes these settings as the
                    // manager's default.
                    CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                    defaultCacheConfig.setMaxElementsInMemory(200);
                    defaultCacheConfig.setEternal(false);
                    defaultCacheConfig.setTimeToIdleSeconds(300);
                    defaultCacheConfig.setTimeToLiveSeconds(300);
                    defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
                    defaultCacheConfig.setOverflowToDisk(false);

                    net.sf.ehcache.config.Configuration config = new net.sf.ehcache.config.Configuration();
                    config.setDefaultCacheConfiguration(defaultCacheConfig);
                    config.setName("ldapCacheManager");

                    ldapCacheManager = new CacheManager(config);

                }

                // The config file need not define the element cache, so it is created by name from
                // the default cache configuration when absent.
                if (ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS) == null)
                {
                    ldapCacheManager.addCache(LDAP_CACHE_NAME_USERS);
                }

                try
                {
                    // Registers statistics MBeans with the first MBean server found. This step is
                    // optional: any failure, including NoSuchElementException when no server
                    // exists, is only logged at debug level.
                    final MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).iterator()
                            .next();
                    ManagementService.registerMBeans(ldapCacheManager, mBeanServer, true, true, true, true);
                }
                catch (Exception e)
                {
                    log.debug("LdapFactory() --> Unable to register ehcache 'statistics' MBean", e);
                }

                // Set only after the cache exists. Any exception in the block above lands in the
                // outer catch and turns caching off instead of failing construction.
                isUsingCache = true;

            }
            catch (Exception e)
            {
                isUsingCache = false;
                log.warn("Unable to initialize LDAP cache, this may slow down vCO Server !", e);
            }
        }
    }

    private void invalidateCacheManager()
    {
        if (ldapCacheManager != null)
        {
            // Clears every cache of the manager, not only the element cache. It runs whenever a
            // manager exists, even if isUsingCache is false.
            ldapCacheManager.clearAll();
        }
    }

    /**
     * Tells whether at least one non-blank custom LDAP attribute is configured.
     */
    private boolean hasCustomLdapUsedAttributes()
    {
        // Relies on customLdapUsedAttributes being non-null, which the constructor ensures through
        // split. For example, 'cn, mail' splits to 'cn' and ' mail', and the method returns true
        // at 'cn'.
        for (String attribute : this.getCustomLdapUsedAttributes())
        {
            if (attribute.trim().length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param environement
     *            the environment for LDAP connections
     */
    void initLdapProperties(Map environement)
    {
        // The map is stored as given, not copied. getEnvironement and the property getters read it
        // on every call, so later changes to it are seen.
        m_environement = environement;
        // override domainIdTag if need
        if (this.getCustomDomainIdTag().trim().length() > 0)
        {
            // The nine tag and class overrides before the software check apply to every software
            // value. Only the trimmed value is tested; the untrimmed one is stored, so surrounding
            // spaces are kept.
            domainIdTag = this.getCustomDomainIdTag();
        }

        // override ouObjectClass if need
        if (this.getCustomOuObjectClass().trim().length() > 0)
        {
            ouObjectClass = this.getCustomOuObjectClass();
        }

        // override containerObjectClass if need
        if (this.getCustomContainerObjectClass().trim().length() > 0)
        {
            containerObjectClass = this.getCustomContainerObjectClass();
        }

        // override groupNameTag if need
        if (this.getCustomGroupNameTag().trim().length() > 0)
        {
            groupNameTag = this.getCustomGroupNameTag();
        }

        // override userNameTag if need
        if (this.getCustomUserNameTag().trim().length() > 0)
        {
            userNameTag = this.getCustomUserNameTag();
        }

        // override mailTag if need
        if (this.getCustomMailTag().trim().length() > 0)
        {
            mailTag = this.getCustomMailTag();
        }

        // override memberAttrValueTag if need
        if (this.getCustomMemberAttrValueTag().trim().length() > 0)
        {
            memberAttrValueTag = this.getCustomMemberAttrValueTag();
        }

        // override CnTag if need
        if (this.getCustomCnTag().trim().length() > 0)
        {
            cnTag = this.getCustomCnTag();
        }

        // override DescriptionTag if need
        if (this.getCustomDescriptionTag().trim().length() > 0)
        {
            descriptionTag = this.getCustomDescriptionTag();
        }

        // Get the LDAP Software
        m_ldapSoftware = getEnvironement("ch.dunes.ldap.ldap-software");

        // If the property is not set the default LDAP Software is Active
        // Directory
        if (getM_ldapSoftware() == null)
        {
            // With no software configured, the 'Active Directory' defaults below are chosen.
            m_ldapSoftware = "Active Directory";
        }

        // The software name is matched, ignoring case, against five fixed names. Each branch sets
        // the domain, user, group and computer classes, partId, the member and memberOf tags, the
        // user id tag and LDAP_USED_ATTRIBUTES, using the override when non-blank and the branch
        // default otherwise. An unmatched name runs no branch: those fields keep their
        // initializers or earlier values, and LDAP_USED_ATTRIBUTES is left untouched.
        if (getM_ldapSoftware().equalsIgnoreCase("Active Directory"))
        {
            //
            // Active Directory
            //
            if (this.getCustomDomainObjectClass().trim().length() > 0)
            {
                domainObjectClass = this.getCustomDomainObjectClass();
            }
            else
            {
                domainObjectClass = "domain";
            }

            if (this.getCustomUserObjectClass().trim().length() > 0)
            {
                userObjectClass = this.getCustomUserObjectClass();
            }
            else
            {
                userObjectClass = "user";
            }

            if (this.getCustomGroupObjectClass().trim().length() > 0)
            {
                groupObjectClass = this.getCustomGroupObjectClass();
            }
            else
            {
                groupObjectClass = "group";
            }

            if (this.getCustomIdPart().trim().length() > 0)
            {
                partId = this.getCustomIdPart();
            }
            else
            {
                // Default for this software: executeSearch wraps partId in parentheses and fills
                // $INPUT, so input 'jo*' becomes '(|(name=jo*)(sAMAccountName=jo*))'.
                partId = "|(name=$INPUT)(sAMAccountName=$INPUT)";
            }

            if (this.getCustomMemberTag().trim().length() > 0)
            {
                memberTag = this.getCustomMemberTag();
            }
            else
            {
                memberTag = "member";
            }
            // The attributes we want to retrieve of the LDAP server
            if (hasCustomLdapUsedAttributes())
            {
                // LDAP_USED_ATTRIBUTES is static, so this choice is shared by every LdapFactory in
                // the JVM, and the most recently initialized one wins.
                LDAP_USED_ATTRIBUTES = this.getCustomLdapUsedAttributes();
            }
            else
            {
                LDAP_USED_ATTRIBUTES = LDAP_AD_USED_ATTRIBUTES;
            }

            if (this.getCustomUserIdTag().trim().length() > 0)
            {
                userIdTag = this.getCustomUserIdTag();
            }
            else
            {
                // Without an override, searchLoginUser matches logins that carry no domain part on
                // sAMAccountName.
                userIdTag = "sAMAccountName";
            }

            if (this.getCustomMemberOfTag().trim().length() > 0)
            {
                memberOfTag = this.getCustomMemberOfTag();
            }
            else
            {
                memberOfTag = "memberOf";
            }

            if (this.getCustomComputerObjectClass().trim().length() > 0)
            {
                computerObjectClass = this.getCustomComputerObjectClass();
            }
            else
            {
                // A non-blank computer class makes USER and USERWITHOUTCOMPUTER searches exclude
                // entries of that class.
                computerObjectClass = "computer";
            }

        }
        else if (getM_ldapSoftware().equalsIgnoreCase("OpenLdap"))
        {
            //
            // OpenLDAP
            //

            // Just prevent the possibility to set empty values
            if (this.getCustomDomainObjectClass().trim().length() > 0)
            {
                domainObjectClass = this.getCustomDomainObjectClass();
            }
            else
            {
                domainObjectClass = "dcObject";
            }

            if (this.getCustomUserObjectClass().trim().length() > 0)
            {
                userObjectClass = this.getCustomUserObjectClass();
            }
            else
            {
                userObjectClass = "inetOrgPerson";
            }

            if (this.getCustomGroupObjectClass().trim().length() > 0)
            {
                groupObjectClass = this.getCustomGroupObjectClass();
            }
            else
            {
                groupObjectClass = "groupOfNames";
            }

            if (this.getCustomIdPart().trim().length() > 0)
            {
                partId = this.getCustomIdPart();
            }
            else
            {
                partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            }

            // The member tag.
            if (this.getCustomMemberTag().trim().length() > 0)
            {
                memberTag = this.getCustomMemberTag();
            }
            else
            {
                memberTag = "member";
            }

            // The attributes we want to retrieve of the LDAP server
            if (hasCustomLdapUsedAttributes())
            {
                LDAP_USED_ATTRIBUTES = this.getCustomLdapUsedAttributes();
            }
            else
            {
                LDAP_USED_ATTRIBUTES = LDAP_OPENLDAP_USED_ATTRIBUTES;

            }

            // The user id (uid or sAMAccountName)
            if (this.getCustomUserIdTag().trim().length() > 0)
            {
                userIdTag = this.getCustomUserIdTag();
            }
            else
            {
                userIdTag = "uid";
            }

            // The MemberTag (OpenLDAP has no member Of tag)
            if (this.getCustomMemberOfTag().trim().length() > 0)
            {
                memberOfTag = this.getCustomMemberOfTag();
            }
            else
            {
                memberOfTag = "";
            }

            if (this.getCustomComputerObjectClass().trim().length() > 0)
            {
                computerObjectClass = this.getCustomComputerObjectClass();
            }
            else
            {
                // An empty computer class makes executeSearch build the user filter without the
                // exclusion clause.
                computerObjectClass = "";
            }

        }
        else if (getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP"))
        {
            //
            // Embedded
            //
            // Just prevent the possibility to set empty values
            if (this.getCustomDomainObjectClass().trim().length() > 0)
            {
                domainObjectClass = this.getCustomDomainObjectClass();
            }
            else
            {
                domainObjectClass = "dcobject";
            }

            if (this.getCustomUserObjectClass().trim().length() > 0)
            {
                userObjectClass = this.getCustomUserObjectClass();
            }
            else
            {
                // Lower-case class names still match mixed-case objectClass values, because
                // isMatchingAnyObjectClass ignores case.
                userObjectClass = "inetorgperson";
            }

            if (this.getCustomGroupObjectClass().trim().length() > 0)
            {
                groupObjectClass = this.getCustomGroupObjectClass();
            }
            else
            {
                groupObjectClass = "groupofuniqueNames";
            }

            if (this.getCustomIdPart().trim().length() > 0)
            {
                partId = this.getCustomIdPart();
            }
            else
            {
                partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            }

            // The member tag.
            if (this.getCustomMemberTag().trim().length() > 0)
            {
                memberTag = this.getCustomMemberTag();
            }
            else
            {
                memberTag = "uniquemember";
            }

            // The attributes we want to retrieve of the LDAP server
            if (hasCustomLdapUsedAttributes())
            {
                LDAP_USED_ATTRIBUTES = this.getCustomLdapUsedAttributes();
            }
            else
            {
                LDAP_USED_ATTRIBUTES = LDAP_EMBEDDED_USED_ATTRIBUTES;

            }

            // The user id (uid or sAMAccountName)
            if (this.getCustomUserIdTag().trim().length() > 0)
            {
                userIdTag = this.getCustomUserIdTag();
            }
            else
            {
                userIdTag = "uid";
            }

            // The MemberTag (EMBEDDED LDAP has no member Of tag)
            if (this.getCustomMemberOfTag().trim().length() > 0)
            {
                memberOfTag = this.getCustomMemberOfTag();
            }
            else
            {
                memberOfTag = "";
            }
            if (this.getCustomComputerObjectClass().trim().length() > 0)
            {
                computerObjectClass = this.getCustomComputerObjectClass();
            }
            else
            {
                computerObjectClass = "";
            }

        }
        else if (getM_ldapSoftware().equalsIgnoreCase("eDirectory"))
        {
            //
            // Novell eDirectory
            //

            // Just prevent the possibility to set empty values
            if (this.getCustomDomainObjectClass().trim().length() > 0)
            {
                domainObjectClass = this.getCustomDomainObjectClass();
            }
            else
            {
                domainObjectClass = "domain";
            }

            if (this.getCustomUserObjectClass().trim().length() > 0)
            {
                userObjectClass = this.getCustomUserObjectClass();
            }
            else
            {
                userObjectClass = "inetOrgPerson";
            }

            if (this.getCustomGroupObjectClass().trim().length() > 0)
            {
                groupObjectClass = this.getCustomGroupObjectClass();
            }
            else
            {
                groupObjectClass = "groupOfNames";
            }

            if (this.getCustomIdPart().trim().length() > 0)
            {
                partId = this.getCustomIdPart();
            }
            else
            {
                // This default tests five attributes, cn, ou, dc, sn and uid, against the search
                // input.
                partId = "|(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)(sn=$INPUT)(uid=$INPUT)";
            }

            // The member tag.
            if (this.getCustomMemberTag().trim().length() > 0)
            {
                memberTag = this.getCustomMemberTag();
            }
            else
            {
                memberTag = "member";
            }

            // The attributes we want to retrieve of the LDAP server
            if (hasCustomLdapUsedAttributes())
            {
                LDAP_USED_ATTRIBUTES = this.getCustomLdapUsedAttributes();
            }
            else
            {
                LDAP_USED_ATTRIBUTES = LDAP_EDIRECTORY_USED_ATTRIBUTES;

            }

            // The user id (uid or sAMAccountName)
            if (this.getCustomUserIdTag().trim().length() > 0)
            {
                userIdTag = this.getCustomUserIdTag();
            }
            else
            {
                userIdTag = "uid";
            }

            // The MemberTag
            if (this.getCustomMemberOfTag().trim().length() > 0)
            {
                memberOfTag = this.getCustomMemberOfTag();
            }
            else
            {
                memberOfTag = "";
            }

            if (this.getCustomComputerObjectClass().trim().length() > 0)
            {
                computerObjectClass = this.getCustomComputerObjectClass();
            }
            else
            {
                computerObjectClass = "";
            }

        }
        else if (getM_ldapSoftware().equalsIgnoreCase("Sun One Directory"))
        {
            //
            // Sun One Directory
            //

            // Just prevent the possibility to set empty values
            if (this.getCustomDomainObjectClass().trim().length() > 0)
            {
                domainObjectClass = this.getCustomDomainObjectClass();
            }
            else
            {
                domainObjectClass = "domain";
            }

            if (this.getCustomUserObjectClass().trim().length() > 0)
            {
                userObjectClass = this.getCustomUserObjectClass();
            }
            else
            {
                userObjectClass = "inetOrgPerson";
            }

            if (this.getCustomGroupObjectClass().trim().length() > 0)
            {
                groupObjectClass = this.getCustomGroupObjectClass();
            }
            else
            {
                groupObjectClass = "groupOfUniqueNames";
            }

            if (this.getCustomIdPart().trim().length() > 0)
            {
                partId = this.getCustomIdPart();
            }
            else
            {
                partId = "|(uid=$INPUT)(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            }

            // The member tag.
            if (this.getCustomMemberTag().trim().length() > 0)
            {
                memberTag = this.getCustomMemberTag();
            }
            else
            {
                // Matches the default group class groupOfUniqueNames, whose member attribute this
                // is.
                memberTag = "uniqueMember";
            }

            // The attributes we want to retrieve of the LDAP server
            if (hasCustomLdapUsedAttributes())
            {
                LDAP_USED_ATTRIBUTES = this.getCustomLdapUsedAttributes();
            }
            else
            {
                LDAP_USED_ATTRIBUTES = LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES;

            }

            // The user id (uid or sAMAccountName)
            if (this.getCustomUserIdTag().trim().length() > 0)
            {
                userIdTag = this.getCustomUserIdTag();
            }
            else
            {
                userIdTag = "uid";
            }

            // The MemberTag
            if (this.getCustomMemberOfTag().trim().length() > 0)
            {
                memberOfTag = this.getCustomMemberOfTag();
            }
            else
            {
                memberOfTag = "";
            }

            if (this.getCustomComputerObjectClass().trim().length() > 0)
            {
                computerObjectClass = this.getCustomComputerObjectClass();
            }
            else
            {
                computerObjectClass = "";
            }

        }

        // The URL setting may hold a primary and a secondary URL. Both are re-encoded and joined
        // by a space, the form JNDI accepts as a list of provider URLs.
        final String stringUrl = getEnvironement("ch.dunes.ldap.url");
        if (stringUrl != null)
        {
            try
            {
                // Reset so that a re-initialization through connect(Properties) takes its base
                // from the new URLs instead of comparing against the old base.
                m_base = null;
                String[] ldapHosts = null;
                try
                {
                    ldapHosts = getLdapHosts(stringUrl);
                    m_connectionUrl = encode(ldapHosts);
                }
                catch (final UnsupportedEncodingException e)
                {
                    throw new RuntimeException("Unable to encode ldap hosts property : '" + ldapHosts.toString() + "'",
                            e);
                }

                final StringTokenizer tokenizer = new StringTokenizer(m_connectionUrl, " ");
                m_uri = new URI[tokenizer.countTokens()];
                int i = 0;
                while (tokenizer.hasMoreElements())
                {
                    final String token = tokenizer.nextToken();
                    m_uri[i] = new URI(token);
                    final String base = m_uri[i].getPath().substring(1);
                    if (m_base == null)
                    {
                        m_base = base;
                    }
                    else if (!m_base.equals(base))
                    {
                        // All URLs must share one base, because m_base drives every namespace and
                        // DN rewrite; URLs with bases 'dc=x' and 'dc=y' stop construction here.
                        throw new RuntimeException("ch.dunes.ldap.url not the same base : " + m_base + " != " + base);
                    }
                    i++;
                }
            }
            catch (final URISyntaxException e)
            {
                throw new RuntimeException("ch.dunes.ldap.url bad format : " + stringUrl, e);
            }
        }
        else
        {
            throw new RuntimeException("ch.dunes.ldap.url not set !");
        }
    }

    /**
     * Reads the whole config file again on every call. When the file exists, only its values count
     * and system properties are ignored; otherwise the system property is used. A missing key, an
     * empty value or any read error gives an empty string, so the result is never null.
     */
    private static String getCustomProperty(String key)
    {
        String customValue = "";
        if ((new File(VSOPathConstants.getConfigFile()).exists()))
        {
            try
            {
                InputStream in = new FileInputStream(VSOPathConstants.getConfigFile());
                Properties dunesProperties = new Properties();
                try
                {
                    dunesProperties.load(in);
                }
                finally
                {
                    // Closed in finally, so the stream is released even when load throws.
                    in.close();
                }
                customValue = dunesProperties.getProperty(key);
            }
            catch (Exception ex)
            {
                // Do nothing
                IgnoredException.ignore(ex);
            }
        }
        else
        {
            customValue = System.getProperty(key);
        }

        if (customValue == null || customValue.length() <= 0)
        {
            customValue = "";
        }
        return customValue;
    }

    /**
     * 
     * @param key
     *            the key to get;
     * @return the value associated to the key.
     */
    private String getEnvironement(String key)
    {
        // Returns null for a missing key; a value that is not a String throws ClassCastException
        // at this cast.
        return (String) m_environement.get(key);
    }

    /**
     * Returns the user who do the Ldap query if any
     * 
     * @return java.lang.String a user
     */
    private String getPrincipalUser()
    {
        // Required even for anonymous binds, because createNewLdapContext computes the principal
        // before it checks the password.
        String basePattern = getEnvironement("ch.dunes.ldap.principal");
        if (basePattern == null)
        {
            throw new RuntimeException("ch.dunes.ldap.principal not set !");
        }
        String fullName = basePattern;
        // Example: pattern 'cn=svc,%usearch', user search 'ou=people,%base' and base 'dc=x,dc=y'
        // give 'cn=svc,ou=people,dc=x,dc=y'.
        fullName = fullName.replace("%base", m_base);
        fullName = fullName.replace("%usearch", getUsersSearchNamespace());

        return fullName;
    }

    /**
     * Returns a string representing the users search namespace
     * 
     * @return java.lang.String a users OU
     */
    public String getUsersSearchNamespace()
    {
        // Falls back to the base DN itself when no user search pattern is configured; the
        // environment is read again on each call.
        String basePattern = getEnvironement("ch.dunes.ldap.user-search");
        if (basePattern == null)
        {
            basePattern = "%base";
        }
        String fullName = basePattern.replace("%base", m_base);
        return fullName;
    }

    /**
     * Returns a string representing the groups search namespace
     * 
     * @return java.lang.String a groups OU
     */
    public String getGroupsSearchNamespace()
    {
        // Same fallback to the base DN as the user namespace.
        String basePattern = getEnvironement("ch.dunes.ldap.group-search");
        if (basePattern == null)
        {
            // Use the base
            basePattern = "%base";
        }
        String fullName = basePattern.replace("%base", m_base);
        return fullName;
    }

    /**
     * Returns the pattern with %usearch, %gsearch and %base replaced by their namespaces
     * 
     * @return java.lang.String a formatted DN
     */
    @Override
    public String getFormattedNamesapce(String basePattern)
    {
        // Order matters: the user and group namespaces are expanded first, each with its own %base
        // already resolved, and the last pass catches any remaining %base. For example,
        // 'CN=g,%gsearch' with no group search set gives 'CN=g,dc=x,dc=y'.
        String fullName = basePattern;
        fullName = fullName.replace("%usearch", getUsersSearchNamespace());
        fullName = fullName.replace("%gsearch", getGroupsSearchNamespace());
        fullName = fullName.replace("%base", m_base);
        return fullName;
    }

    /**
     * @return java.lang.String
     */
    public String getConnectionString()
    {
        return m_connectionUrl;
    }

    /**
     * @return java.util.Map the base LDAP environment
     */
    private Map<?, ?> getBaseLdapEnvironment()
    {
        // System properties serve as defaults of this Properties object, and the entries below are
        // set on it directly. The provider URL is the space-joined list built by
        // initLdapProperties.
        final Properties env = new Properties(System.getProperties());
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getConnectionString());

        // Adds this line to get the binary SID retrieved from AD
        env.put("java.naming.ldap.attributes.binary", "objectSid");

        // Pooling is on only when the environment names an authentication mechanism. Otherwise the
        // bind uses 'simple' with no pool.
        if (m_environement.get(Context.SECURITY_AUTHENTICATION) != null)
        {
            env.put(Context.SECURITY_AUTHENTICATION, m_environement.get(Context.SECURITY_AUTHENTICATION));
            log.info("LDAP SECURITY AUTHENTICATION mode is " + env.getProperty(Context.SECURITY_AUTHENTICATION));

            // Enable Connection Pooling
            env.put("com.sun.jndi.ldap.connect.pool", "true");

        }
        else
        {
            // createNewLdapContext may still replace this with 'none' when no password is
            // configured.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            // Disable Connection Pooling
            env.put("com.sun.jndi.ldap.connect.pool", "false");
        }

        // Set Referral.
        // java.naming.referral = follow | throw | ignore
        if (m_environement.get(Context.REFERRAL) != null)
        {
            env.put(Context.REFERRAL, m_environement.get(Context.REFERRAL));
        }
        else
        {
            // Referrals are followed unless the environment sets Context.REFERRAL, for example to
            // 'throw' or 'ignore'.
            env.put(Context.REFERRAL, "follow");
        }

        // These pool settings are JVM-wide system properties and are written only when absent, so
        // values set at startup are kept: a 300000 ms pool timeout and a pool maximum size of 20.
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.timeout") == null)
        {

            log.info("Set 'com.sun.jndi.ldap.connect.pool.timeout' system property to 300000 ms");
            System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "300000");

        }
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize") == null)
        {

            log.info("Set 'com.sun.jndi.ldap.connect.pool.maxsize' system property to 20");
            System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", "20");
        }

        // A new Properties object is built on each call, so per-context entries such as the
        // principal never reach later contexts.
        return env;
    }

    @Override
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException
    {
        // Opens no connection: contexts are created per operation by createNewLdapContext, so this
        // only returns the factory.
        return this;
    }

    private final InitialLdapContext createNewLdapContext() throws NamingException
    {
        // The service account binds with the configured principal and password; a missing or empty
        // password switches to an anonymous bind, and the principal is then not sent.
        final String fullUserName = getPrincipalUser();
        final String password = getEnvironement("ch.dunes.ldap.password");

        Map env = getBaseLdapEnvironment();
        if (password != null && password.length() > 0)
        {
            env.put(Context.SECURITY_PRINCIPAL, fullUserName);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        else
        {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        // retry management
        int retryCount = 0;
        // Makes up to four attempts. retryCount rises after each failure, the loop continues while
        // it is at most 3, and a one-second sleep follows every failure, the last one included.
        // Only CommunicationException and ServiceUnavailableException are retried; other
        // NamingExceptions, such as a failed authentication, leave at once.
        boolean needConnect = true;
        InitialLdapContext ret = null;
        NamingException error = null;
        do
        {
            error = null;
            try
            {
                // The Hashtable passed here is a copy of the environment map. needConnect turns
                // false only after reconnect has succeeded.
                ret = new InitialLdapContext(new Hashtable(env), null);

                // reconnect request blocks until the connection and/or authentication
                // operation have finished. The previous connection is closed and any
                // outstanding requests using it will be discarded (i.e. the underlying operation
                // will not be stopped but the results of the operation will never be seen)
                ret.reconnect(null);
                needConnect = false;
            }
            catch (CommunicationException ex)
            {
                error = ex;
            }
            catch (ServiceUnavailableException ex)
            {
                error = ex;
            }

            // manage retry
            if (error != null)
            {
                if (ret != null)
                {
                    // A context built before the failure is closed before the next attempt, so its
                    // connection is not left open.
                    ret.close();
                    ret = null;
                }
                retryCount++;
                log.warn("LDAP connection retry : ( " + retryCount + " / " + "3" + " ) reason : "
                        + error.getClass().getSimpleName() + ":" + error.getMessage());
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    IgnoredException.ignore(e);
                }
            }
        }
        while (retryCount <= 3 && needConnect);

        // if every retry failed, raise last error
        if (needConnect)
        {
            // error holds the exception of the last attempt, because it is reset at the start of
            // each loop.
            throw error;
        }

        return ret;
    }

    @Override
    public void disconnect()
    {
        // Only clears cached elements; no connection stays open between operations, so there is
        // nothing else to close.
        this.invalidateCacheManager();
    }

    /**
     * Verify the userName/password
     * 
     * @param user
     *            the userName
     * @param password
     *            the password
     * @return LdapUser
     */
    @Override
    public LdapUser loginUser(String user, char[] password) throws NamingException, LdapAuthenticationException
    {
        // Rejected up front because LDAP servers treat a simple bind with an empty password as an
        // unauthenticated bind, which can succeed without checking any credentials.
        if (StringUtil.isBlank(password))
        {
            throw new LdapAuthenticationException("Cannot login user : " + user + ", empty password not allowed");
        }

        String fullUserName = null;

        // The lookup runs as the service account. The found user's DN and the given password are
        // then put on the same context, and reconnect performs the actual credential check.
        InitialLdapContext context = createNewLdapContext();
        LdapUser ldapUser = null;
        try
        {
            ldapUser = searchLoginUser(context, user);
            if (ldapUser == null)
            {
                throw new LdapAuthenticationException("Cannot login user : " + user + ", user unknown");
            }

            fullUserName = ldapUser.getDistinguishedName();

            context.addToEnvironment(Context.SECURITY_PRINCIPAL, fullUserName);
            context.addToEnvironment(Context.SECURITY_CREDENTIALS, new String(password));

            // switch from anonymous to simple authentication
            if ("none".equals(context.getEnvironment().get(Context.SECURITY_AUTHENTICATION)))
            {
                // A context opened anonymously must switch to simple binding, or the user's
                // credentials would not be sent.
                context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
            }

            // Reconnect with the user credentials before closing the context.
            context.reconnect(null);
        }
        catch (AuthenticationException ex)
        {
            // Only authentication failures become LdapAuthenticationException; other naming
            // errors, such as an unreachable server, propagate as NamingException.
            throw new LdapAuthenticationException("Cannot login user : " + fullUserName + " (reason : "
                    + ex.getMessage() + ")");
        }
        finally
        {
            context.close();
        }
        // The returned user is the element found by the service-account search, possibly the
        // cached instance.
        return ldapUser;
    }

    /*
     * Finds an element in the LDAP directory based on the this distingished name.
     * 
     * @param name the distingished name of the LdapElement @return LDAPDirectoryElement or null if does not exist
     */
    private LdapElement findElementWithDistinguishedName(InitialLdapContext context, String name)
            throws NamingException
    {
        // Parsing the DN first makes a malformed name fail with InvalidNameException before any
        // cache or server access.
        final Name n = new LdapName(name);
        try
        {
            // findLdapElement reaches this method with no earlier cache check, so the cache is
            // consulted here before any server read.
            LdapElement toReturn = getObjectInCache(n);

            if (toReturn == null)
            {
                Attributes attrs = getAttributes(name, context);

                // test if the pattern does match.
                if (attrs != null)
                {
                    // findOrCreateElement checks the cache once more under the lock, so two
                    // threads racing here still end up sharing one instance.
                    toReturn = findOrCreateElement(attrs, new LdapName(name), context);
                }

            }

            return toReturn;
        }
        catch (NamingException ex)
        {
            throw ex;
        }
    }

    /**
     * @param name
     *            the distingished name of the LdapElement
     * @return LDAPDirectoryElement or null if does not exist (this is NOT set
     *         to the cache - the caller is responsible.)
     */
    private LdapElement validateElementWithDistinguishedName(InitialLdapContext context, String name)
            throws NamingException
    {
        try
        {
            // Unlike findElementWithDistinguishedName, this never reads or writes the cache and
            // builds the element without its members.
            Attributes attrs = getAttributes(name, context);

            if (attrs == null)
            {
                return null;
            }

            return findElementWithoutMembers(attrs, new LdapName(name), context);
        }
        catch (NamingException ex)
        {
            throw ex;
        }
    }

    /**
     * Gets the attributes of an element of the LDAP directory based on its distingished name.
     * 
     * @param name
     *            the distingished name of the element
     * @return the attributes of the element
     */
    @Override
    public Attributes getElementAttributes(String name) throws NamingException
    {
        // Opens and closes its own context; the attributes are read from the server, never from
        // the cache.
        final InitialLdapContext context = createNewLdapContext();
        try
        {
            return getAttributes(name, context);
        }
        finally
        {
            context.close();
        }
    }

    private Attributes getAttributes(String fullName, InitialLdapContext context) throws NamingException
    {
        // Avoid Path error
        final Name findName = getNameInCurrentNamespace(fullName, context);

        Attributes attrs = null;
        // Filter by desired Attributes if configured.
        if (getUseAttributeFilterInSearch())
        {
            // With the filter on, only LDAP_USED_ATTRIBUTES are requested, so attributes outside
            // that list are missing from the result even when the entry has them. Otherwise the
            // server's default attribute set is returned.
            attrs = context.getAttributes(findName, getLdapSearchAttributes());
        }
        else
        {
            attrs = context.getAttributes(findName);
        }
        return attrs;

    }

    /**
     * utility method to encode an url connection string.
     * 
     * @return java.lang.String
     * @param s
     *            java.lang.String[]
     */
    public static String encode(String[] s) throws UnsupportedEncodingException
    {
        String connectionUrl = null;
        try
        {

            // One host gives one encoded URL. Any other length uses exactly the first two, joined
            // by a space, which is the shape getLdapHosts produces.
            if (s.length == 1)
            {
                connectionUrl = encodeUrl(s[0], "UTF-8");
            }
            else
            {
                // We have a primary url and a secondary url
                connectionUrl = encodeUrl(s[0], "UTF-8") + " " + encodeUrl(s[1], "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            log.error("encode() : Unsupported encoding (Reason : " + e.getMessage() + ")");
            log.debug("encode() : Unsupported encoding", e);
            throw e;
        }

        return connectionUrl;

    }

    private static String encodeUrl(String s, String enc) throws UnsupportedEncodingException
    {
        final byte[] bytes = s.getBytes(enc);
        final int count = bytes.length;
        final String allowed = "=,+;.'-@&/$_()!~*:[]";
        // Three output chars per input byte is the worst case, when every byte is escaped; j
        // tracks how many are used.
        final char[] buf = new char[3 * count];
        int j = 0;
        for (int i = 0; i < count; i++)
        {
            // Bytes above 0x7F are negative in Java, so they fail every range test and the indexOf
            // lookup and are always escaped.
            if ((bytes[i] >= 'a' && bytes[i] <= 'z') || (bytes[i] >= 'A' && bytes[i] <= 'Z')
                    || (bytes[i] >= '0') && (bytes[i] <= '9') || allowed.indexOf(bytes[i]) >= 0)
            {
                buf[j++] = (char) bytes[i];
            }
            else
            {
                buf[j++] = '%';
                // The byte is widened to int before the shift, and the 0xf mask keeps only the
                // wanted nibble, so negative bytes still give correct digits; for example, byte
                // 0xC3 yields 'c3'.
                buf[j++] = Character.forDigit((0xf & (bytes[i] >>> 4)), 16);
                buf[j++] = Character.forDigit(0xf & bytes[i], 16);
            }
        }
        return new String(buf, 0, j);
    }

    /**
     * split the connectionUrl in many connection string for LDAP
     * 
     * @return java.lang.String[]
     * @param s
     *            java.lang.String
     */
    public String[] getLdapHosts(String s)
    {
        int last = 0;
        boolean hasSecondaryLdap = false;

        if (s.indexOf("ldap://") != -1)
        {
            hasSecondaryLdap = (s.indexOf("ldap://") != s.lastIndexOf("ldap://"));
            last = s.lastIndexOf("ldap://");
        }
        else
        {
            hasSecondaryLdap = (s.indexOf("ldaps://") != s.lastIndexOf("ldaps://"));
            last = s.lastIndexOf("ldaps://");
        }

        String[] ldapHosts;

        if (!hasSecondaryLdap)
        {
            // No Secondary Ldap
            ldapHosts = new String[1];
            // Encoded spaces become literal spaces here; encode turns them back into '%20'.
            ldapHosts[0] = s.replaceAll("%20", " ");
        }
        else
        {
            // We have a primary url and a secondary url
            ldapHosts = new String[2];
            // last - 1 drops the one separator character before the second URL, whatever that
            // character is.
            ldapHosts[0] = s.substring(0, last - 1).replaceAll("%20", " ");
            ldapHosts[1] = s.substring(last, s.length()).replaceAll("%20", " ");
        }

        return ldapHosts;
    }

    /**
     * @return javax.naming.Name the name relative to the context namespace
     * @param fullName
     *            java.lang.String
     * @param context
     *            InitialLdapContext
     */
    public Name getNameInCurrentNamespace(String fullName, InitialLdapContext context) throws NamingException
    {
        // Strips from the DN the components it shares with the context's own DN, walking both from
        // the root end (LdapName index 0 is the rightmost RDN) and comparing RDN strings ignoring
        // case. Example: context 'dc=x,dc=y' and DN 'cn=u,ou=p,dc=x,dc=y' give 'cn=u,ou=p'.
        final LdapName findName = new LdapName(fullName);
        final LdapName contextName = new LdapName(context.getNameInNamespace());
        for (int iter = 0; iter < contextName.size(); iter++)
        {
            if (findName.size() > 0)
            {
                final String find = findName.get(0);
                final String ctx = contextName.get(iter);
                // A component that does not match stays in place and is compared again against the
                // next context component.
                if (find.equalsIgnoreCase(ctx))
                {
                    findName.remove(0);
                }
            }
            else
            {
                // Reached when the DN runs out before the context's components do; for example,
                // 'dc=y' against context 'dc=x,dc=y' loses its only component on the first pass
                // and fails on the second.
                throw new NameNotFoundException(fullName);
            }
        }
        return findName;

    }

    /**
     * Reload an element from a LDAPDirectoryElement based on the this distingished name.
     * 
     * @param element
     *            LDAPDirectoryelement
     */
    @Override
    public void reloadElement(LdapElement element) throws NamingException
    {
        // Reads fresh attributes through a context of its own and passes them to element.init; the
        // cache is not touched, and nothing happens when no attributes come back.
        final InitialLdapContext context = createNewLdapContext();
        try
        {
            Attributes attrs = getAttributes(element.getDistinguishedName(), context);

            if (attrs != null)
            {
                element.init(context, attrs);
            }
        }
        catch (NamingException ex)
        {
            throw ex;
        }
        finally
        {
            context.close();
        }
    }

    /**
     * @param attributes
     *            javax.naming.directory.Attributes
     * @param name
     *            javax.naming.Name
     */
    private LdapElement findOrCreateElement(Attributes attributes, Name name, InitialLdapContext context)
            throws NamingException
    {
        // Delegates to findOrCreateElement_simple.
        return findOrCreateElement_simple(attributes, name, context);

    }

    /**
     * @return boolean
     */
    private boolean isUsingCache()
    {
        return isUsingCache;
    }

    private LdapElement findOrCreateElement_simple(Attributes attributes, Name name, InitialLdapContext context)
            throws NamingException
    {
        LdapElement ldapElement = null;

        // The lock makes check-then-create atomic for this factory, so concurrent searches for the
        // same DN share one element.
        synchronized (this)
        {
            ldapElement = getObjectInCache(name);

            if (ldapElement == null)
            {
                ldapElement = createLdapElement(attributes);
                if (isUsingCache())
                {
                    // Add to cache before initialization
                    Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);

                    // Stored under the LdapName, so later lookups need an equal Name. Because the
                    // lock is reentrant, any lookup of this name that initElement makes on this
                    // thread finds this instance instead of building another.
                    Element cacheElement = new Element(name, ldapElement);

                    cache.put(cacheElement);
                }

                // Initialization runs while the lock is held, so other cache users of this factory
                // wait until it finishes.
                ldapElement.initElement(context, attributes, name, true);

            }
        }
        return ldapElement;
    }

    /**
     * Builds a throwaway element that never enters the cache; used by searches without member
     * initialization and by validateElement.
     */
    private LdapElement findElementWithoutMembers(Attributes attributes, Name name, InitialLdapContext context)
            throws NamingException
    {
        LdapElement ldapElement = null;

        synchronized (this)
        {
            ldapElement = createLdapElement(attributes);

            // init ldapElement without adding it to cache and without members
            // initialization
            ldapElement.validateElement(context, attributes, name, true);
        }
        return ldapElement;
    }

    private LdapElement getObjectInCache(Name fullName)
    {
        // Returns null whenever caching is off, so callers fall through to the server.
        if (isUsingCache() == false)
        {
            return null;
        }

        synchronized (this)
        {
            Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            Element cacheElement = cache.get(fullName);

            // An expired entry counts as missing. The key type matters: an LdapName key never
            // matches an entry stored under a String or a CompositeName.
            if ((cacheElement == null) || cacheElement.isExpired())
            {
                return null;
            }
            Serializable value = cacheElement.getValue();
            return (LdapElement) value;
        }
    }

    private LdapElement getObjectInCacheWithSid(Name objectSid)
    {
        if (isUsingCache() == false)
        {
            return null;
        }

        synchronized (this)
        {
            Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            Element cacheElement = cache.get(objectSid);

            if ((cacheElement == null) || cacheElement.isExpired())
            {
                return null;
            }
            Serializable value = cacheElement.getValue();
            return (LdapElement) value;
        }
    }

    /**
     * Creates the proper LDAPDirectoryElement for an entry in the LDAP directory based on its type.
     * 
     * @param attributes
     *            the attributes of an entry in the LDAP directory @return LDAPDirectoryElement
     */
    private LdapElement createLdapElement(Attributes attributes) throws NamingException
    {
        LdapElement result = null;

        // The checks run in a fixed order, so an entry carrying both the user and the group class
        // becomes an LdapUser. Container and computer classes are not tested: such entries, and
        // any entry without an objectClass attribute, become LdapElementGeneric.
        if (isMatchingAnyObjectClass(attributes, getUserObjectClass()))
        {
            result = new LdapUser(this);
        }
        else if (isMatchingAnyObjectClass(attributes, getGroupObjectClass()))
        {
            result = new LdapGroup(this);
        }
        else if (isMatchingAnyObjectClass(attributes, getDomainObjectClass()))
        {
            result = new LdapDomain(this);
        }
        else if (isMatchingAnyObjectClass(attributes, getOuObjectClass()))
        {
            result = new LdapOrganizationalUnit(this);
        }
        else
        {
            result = new LdapElementGeneric(this);
        }

        return result;
    }

    @SuppressWarnings("unused")
    private boolean isMatchingObjectClass(Attributes attributes, String oc) throws NamingException
    {
        return isMatchingAnyObjectClass(attributes, oc);
    }

    /**
     * @return boolean
     * @param attributes
     *            javax.naming.directory.Attributes
     * @param oc
     *            java.lang.String
     */
    private boolean isMatchingAnyObjectClass(Attributes attributes, String oc) throws NamingException
    {
        // Compares each objectClass value with oc, ignoring case, and closes the enumeration in
        // finally even on an early return; for example, values top, person and User match 'user'.
        final Attribute oClass = attributes.get("objectClass");
        if (oClass != null)
        {
            NamingEnumeration myEnum = oClass.getAll();
            try
            {
                while (myEnum.hasMoreElements())
                {
                    final Object val = myEnum.nextElement();
                    final String match = val.toString();
                    if (match.equalsIgnoreCase(oc))
                    {
                        return true;
                    }
                }
            }
            finally
            {
                myEnum.close();
            }
        }
        return false;
    }

    /**
     * @return int
     */
    public int getLdapTimeLimit()
    {
        // The system property wins over the environment, which wins over requestTimeout. A value
        // that does not parse as an int falls back to requestTimeout without trying the next
        // source: '30000' gives 30000 ms, while 'abc' gives requestTimeout.
        String sInt = System.getProperty("ch.dunes.ldap.timeout");
        if (sInt == null && m_environement != null)
        {
            sInt = (String) m_environement.get("ch.dunes.ldap.timeout");
        }
        if (sInt != null)
        {
            try
            {
                return Integer.parseInt(sInt);
            }
            catch (Exception ex)
            {
                IgnoredException.ignore(ex);
            }
        }

        return requestTimeout;
    }

    /**
     * @return boolean
     */
    private boolean getDerefLinkInSearch()
    {
        // The system property is checked before the environment. A set value gives true only when
        // it is 'true', in any case; a value unset in both places gives true.
        String sBool = System.getProperty("ch.dunes.ldap.deref-link-in-search");
        if (sBool == null)
        {
            sBool = (String) m_environement.get("ch.dunes.ldap.deref-link-in-search");
        }
        if (sBool != null)
        {
            try
            {
                return Boolean.parseBoolean(sBool);
            }
            catch (Exception ex)
            {
                IgnoredException.ignore(ex);
                return true;
            }
        }

        return true;
    }

    /*
     * Whether only the used attributes are requested from the LDAP server, to reduce bandwidth. Disabled by default.
     */
    private boolean getUseAttributeFilterInSearch()
    {
        // Same lookup order as getDerefLinkInSearch, but an unset value gives false, so attribute
        // filtering is off unless asked for.
        String sBool = System.getProperty("ch.dunes.ldap.filter-attribute-in-search");
        if (sBool == null)
        {
            sBool = (String) m_environement.get("ch.dunes.ldap.filter-attribute-in-search");
        }
        if (sBool != null)
        {
            try
            {
                return Boolean.parseBoolean(sBool);
            }
            catch (Exception ex)
            {
                IgnoredException.ignore(ex);
                return false;
            }
        }

        return false;
    }

    /*
     * The attributes requested when getUseAttributeFilterInSearch is true.
     */
    protected String[] getLdapSearchAttributes()
    {
        // Returns the static shared array itself, not a copy.
        return LDAP_USED_ATTRIBUTES;
    }

    /**
     * Executes a search of the LDAP server. When members are initialized, the cache is created/updated: if an element is already in the cache (based on the distingished name
     * of the element), it is reused otherwise a new LdapElement is added to the cache.
     * 
     * @param query
     *            the LDAP DunesQuery to execute @return DunesQueryResult
     */
    private DunesQueryResult searchLdap(String base, DunesQuery query, InitialLdapContext context,
            boolean initializeMembers) throws NamingException
    {
        // executeSearch fills these controls with the count limit, time limit, scope and attribute
        // list; the count limit is read again below.
        final SearchControls ctrls = new SearchControls();

        NamingEnumeration<SearchResult> results = executeSearch(base, query, ctrls, context);

        DunesQueryResult result = new DunesQueryResult();
        try
        {
            boolean completResult = true;

            // hasMore sits outside the inner try, so exceptions it throws, such as
            // PartialResultException, reach the outer catches. Errors from next or from building
            // an element are caught inside, logged at debug level, and that entry is skipped.
            while ((results != null) && results.hasMore())
            {
                try
                {
                    final SearchResult sr = results.next();
                    final LdapName name = new LdapName(sr.getNameInNamespace());

                    LdapElement element = null;
                    if (initializeMembers)
                    {
                        element = findOrCreateElement(sr.getAttributes(), name, context);
                    }
                    else
                    {
                        element = findElementWithoutMembers(sr.getAttributes(), name, context);
                    }

                    if (element != null)
                    {
                        result.addElement(element);
                    }
                    else
                    {
                        // A null element is skipped and does not count toward the limit.
                        continue;
                    }

                    // Stops once the collected count reaches the limit and marks the result
                    // incomplete. For example, with a max count of 1 the first element triggers
                    // this, so searchLoginUser sees one element and a total of -1.
                    if ((ctrls.getCountLimit() > 0) && (result.getElements().size() >= ctrls.getCountLimit()))
                    {
                        completResult = false;
                        break;
                    }

                }
                catch (Exception ex)
                {
                    log.debug("Error during traversing search results", ex);
                }

            }

            if (completResult)
            {
                // A total of -1 means more entries may exist than were returned; otherwise the
                // total equals the number of elements collected.
                result.setTotalCount(result.getElements().size());
            }
            else
            {
                result.setTotalCount(-1);
            }

        }
        catch (javax.naming.PartialResultException e)
        {
            // Elements gathered before the exception are kept, and the total ends as -1. The
            // exception is logged at debug level only when the software is not 'Active Directory'.
            if (!"Active Directory".equalsIgnoreCase(getM_ldapSoftware()))
            {
                log.debug("searchLdap() : PartialResultException", e);
            }

            result.setTotalCount(result.getElements().size());
            result.setTotalCount(-1);

        }
        catch (javax.naming.SizeLimitExceededException e)
        {
            // Also keeps the elements collected so far; only the total is set to -1.
            log.error("searchLdap() : SizeLimitExceededException", e);

            result.setTotalCount(-1);
        }
        catch (javax.naming.TimeLimitExceededException e)
        {
            // Time limit and other naming errors are rethrown after being passed to
            // IgnoredException, and any elements collected so far are dropped.
            IgnoredException.ignore(e);
            throw e;
        }
        catch (javax.naming.NamingException e)
        {
            // Other -ldap errors
            IgnoredException.ignore(e);
            throw e;
        }
        finally
        {
            results.close();
        }

        return result;
    }

    private NamingEnumeration<SearchResult> executeSearch(String base, DunesQuery query, SearchControls ctrls,
            InitialLdapContext context) throws NamingException
    {
        // Only QueryExpressionLdap is supported; any other expression type fails at once with
        // RuntimeException.
        if (!(query.getQueryElement() instanceof QueryExpressionLdap))
        {
            throw new RuntimeException("QueryElement != QueryExpressionLdap");
        }

        // Starts from the expression's own text. Depending on the mask, its generic placeholders
        // are mapped, or it is replaced entirely by a filter built from the configured classes and
        // partId.
        String filters = query.getQueryElement().toString();

        int queryType = ((QueryExpressionLdap) query.getQueryElement()).getMask();

        switch (queryType)
        {
            // Placeholders are swapped for the configured names; for example,
            // '(&(objectClass=_dunes_user)(cn=a*))' becomes '(&(objectClass=user)(cn=a*))' with
            // the default user class.
            case QueryExpressionLdap.NONE:
                // generic query : map the generic tags
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, getGroupObjectClass());
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, getUserObjectClass());
                filters = filters.replace(GENERIC_MEMBER_TAG, getMemberTag());

                break;

            // Unknown masks are logged and treated like NONE; Java still tests every case label,
            // including those written after default, before falling back here.
            default:

                log.warn("Doesn't know this query");
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, getGroupObjectClass());
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, getUserObjectClass());
                filters = filters.replace(GENERIC_MEMBER_TAG, getMemberTag());

                break;

            // Built filters put partId inside parentheses, so partId must be a filter body without
            // outer parentheses, as every default is.
            case QueryExpressionLdap.DOMAIN:
                // "domain"
                filters = "(&(objectClass=" + getDomainObjectClass() + ")(" + getPartId() + "))";
                break;

            case QueryExpressionLdap.GROUP:
                // "group"
                filters = "(&(objectClass=" + getGroupObjectClass() + ")(" + getPartId() + "))";
                break;

            case QueryExpressionLdap.USER:

                // If we are managing a Computer kind of objectClass

                if (getComputerObjectClass() != null && !getComputerObjectClass().trim().equals(""))
                {
                    // Excluding any Computer kind of object from the list
                    // (!(objectClass=computer))
                    filters = "(&(objectClass=" + getUserObjectClass() + ")(" + getPartId() + ")(!(objectClass="
                            + getComputerObjectClass() + ")))";
                }
                else
                {
                    // No user retrieved filter
                    filters = "(&(objectClass=" + getUserObjectClass() + ")(" + getPartId() + "))";
                }

                break;

            case QueryExpressionLdap.USER_AND_GROUP:

                filters = "(&(|(objectClass=" + getGroupObjectClass() + ")(objectClass=" + getUserObjectClass()
                        + "))(" + getPartId() + "))";
                break;

            case QueryExpressionLdap.OU:
                // "ou"
                filters = "(&(objectClass=" + getOuObjectClass() + ")(" + getPartId() + "))";
                break;

            // Builds exactly the same filter as the USER case.
            case QueryExpressionLdap.USERWITHOUTCOMPUTER:

                // If we are managing a Computer kind of objectClass
                if (getComputerObjectClass() != null && !getComputerObjectClass().trim().equals(""))
                {
                    // Excluding any Computer kind of object from the list
                    // (!(objectClass=computer))
                    filters = "(&(objectClass=" + getUserObjectClass() + ")(" + getPartId() + ")(!(objectClass="
                            + getComputerObjectClass() + ")))";
                }
                else
                {
                    // No user retrieved filter
                    filters = "(&(objectClass=" + getUserObjectClass() + ")(" + getPartId() + "))";
                }
                break;
            // This label matches entries of the user or OU class that also satisfy partId.
            case 6:

                // The rootNodes filter

                filters = "(&(|(objectClass=" + getUserObjectClass() + ")(objectClass=" + getOuObjectClass() + "))("
                        + getPartId() + "))";
                break;

            case QueryExpressionLdap.CONTAINER:
                // "container"
                filters = "(&(objectClass=" + getContainerObjectClass() + ")(" + getPartId() + "))";
                break;

            // Matches entries of the domain or OU class that also satisfy partId.
            case QueryExpressionLdap.DOMAIN_AND_OU:
                // "domain" or "ou"
                filters = "(&(|(objectClass=" + getDomainObjectClass() + ")(objectClass=" + getOuObjectClass() + "))("
                        + getPartId() + "))";
                break;
        }

        /*
         * Rewrite the filter to use the partID to search to use the search input text
         */

        String inputText = escapeSearchInput(((QueryExpressionLdap) query.getQueryElement()).getInputText());
        // The input must be non-null. It is escaped first, and '*', '=' and ',' survive escaping,
        // since they carry meaning here. With commas, stars are removed and each comma-separated
        // term becomes its own clause: 'cn=a,sn=b' gives '|(cn=a)(sn=b)', which replaces partId,
        // so a DOMAIN search becomes '(&(objectClass=domain)(|(cn=a)(sn=b)))'.
        if (inputText.contains(","))
        {
            inputText = inputText.replace("*", "");
            inputText = "|(" + inputText.replace(",", ")(") + ")";
            filters = filters.replace(getPartId(), inputText);
        }
        else if (inputText.contains("="))
        {
            // A single 'attr=value' input loses its stars and becomes the prefix match
            // '(attr=value*)', which takes partId's place; for example, 'cn=jo' becomes
            // '(cn=jo*)'.
            inputText = inputText.replace("*", "");
            inputText = "(" + inputText + "*)";
            filters = filters.replace(getPartId(), inputText);
        }

        // Remaining $INPUT markers, as in every default partId, take the escaped text; for
        // example, 'jo*' gives '(|(name=jo*)(sAMAccountName=jo*))' inside the filter. After either
        // branch above, the markers inside partId are already gone.
        filters = filters.replace("$INPUT", inputText);

        // A max count of zero or less leaves the count limit at 0, which JNDI treats as no limit.
        if (query.getQueryMaxCount() > 0)
        {
            ctrls.setCountLimit(query.getQueryMaxCount());
        }

        // The Ldap Server will throw an error when reaching this time limit.
        ctrls.setTimeLimit(getLdapTimeLimit());

        // search the whole subtree
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // Link dereferencing follows getDerefLinkInSearch, which defaults to true.
        ctrls.setDerefLinkFlag(getDerefLinkInSearch());

        if (getUseAttributeFilterInSearch())
        {
            ctrls.setReturningAttributes(getLdapSearchAttributes());
        }

        // The base is made relative to the context's own DN before searching; a base with fewer
        // components than that DN throws NameNotFoundException.
        final Name searchBase = getNameInCurrentNamespace(base, context);
        NamingEnumeration<SearchResult> results = context.search(searchBase, filters, ctrls);
        return results;
    }

    /*
     * Escapes the filter special characters of the search input text, keeping '*' as wildcard.
     */
    private static String escapeSearchInput(String input)
    {
        // Escapes backslash, parentheses and NUL as \5c, \28, \29 and \00, the standard filter
        // escapes for those characters, and leaves '*', '=' and ',' as typed; for example, 'a(b)*'
        // becomes 'a\28b\29*'.
        final StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++)
        {
            final char c = input.charAt(i);
            switch (c)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Executes a search of the ldap server and create/update the cache. If a LdapElement is already in the cache (using the distingishedname) , it is reused from the cache
     * otherwise a new LdapElement is added to the cache.
     * 
     * @param query
     *            the LDAP DunesQuery to execute @return a DunesQueryResult
     */
    @Override
    public DunesQueryResult searchElements(DunesQuery query) throws NamingException
    {
        // Searches from the base DN with member initialization, so found elements are cached and
        // reused by DN.
        InitialLdapContext context = createNewLdapContext();
        try
        {
            DunesQueryResult result = searchLdap(getFormattedNamesapce("%base"), query, context, true);
            return result;
        }
        finally
        {
            context.close();
        }
    }

    /**
     * @return DunesQueryResult
     * @param query
     *            DunesQuery
     */
    @Override
    public DunesQueryResult searchElementsWithoutMembers(DunesQuery query) throws NamingException
    {
        // Same search, but elements are built without members and bypass the cache.
        InitialLdapContext context = createNewLdapContext();
        try
        {
            DunesQueryResult result = searchLdap(getFormattedNamesapce("%base"), query, context, false);
            return result;
        }
        finally
        {
            context.close();
        }
    }

    /**
     * @param loginame
     *            java.lang.String
     */
    public LdapUser searchLoginUser(InitialLdapContext context, String loginame) throws NamingException
    {
        // Opens, and later closes, its own context only when none is given; a caller's context
        // stays open.
        boolean newCtx = false;
        if (context == null)
        {
            newCtx = true;
            context = createNewLdapContext();
        }
        try
        {
            String account = loginame;
            boolean isDomSpecified = false;

            // If need to remove domain improve it here
            if (account.indexOf('@') != -1)
            {
                account = account.substring(0, account.indexOf('@'));
                isDomSpecified = true;
            }
            if (account.indexOf('\\') != -1)
            {
                account = account.substring(account.indexOf('\\') + 1);
                isDomSpecified = true;
            }
            // principal is the full login name, escaped; account is the stripped name, escaped, so
            // neither can change the filter's structure.
            String principal = LdapHelper.escapeLDAPSearchFilter(loginame);
            account = LdapHelper.escapeLDAPSearchFilter(account);

            // Prepare the search query BASED ON THE APPLICATION SERVER SETTING
            String baseQuery = "";
            if (getM_ldapSoftware().equalsIgnoreCase("Active Directory"))
            {
                if (isDomSpecified)
                {
                    baseQuery = "(userPrincipalName=" + principal + ")";
                }
                else
                {
                    // With default settings, 'jdoe' gives '(sAMAccountName=jdoe)'.
                    baseQuery = "(" + this.getUserIdTag() + "=" + account + ")";
                }
            }
            else if (getM_ldapSoftware().equalsIgnoreCase("OpenLdap")
                    || getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP"))
            {
                // The other known software values match the user id tag against the stripped
                // account, so any domain part is dropped. For an unknown software name, baseQuery
                // stays empty and the filter only tests the object class.
                baseQuery = "(" + this.getUserIdTag() + "=" + account + ")";
            }
            else if (getM_ldapSoftware().equalsIgnoreCase("eDirectory"))
            {
                baseQuery = "(" + this.getUserIdTag() + "=" + account + ")";
            }
            else if (getM_ldapSoftware().equalsIgnoreCase("Sun One Directory"))
            {
                baseQuery = "(" + this.getUserIdTag() + "=" + account + ")";
            }

            // For example, '(&(objectClass=user)(sAMAccountName=jdoe))' with the defaults for the
            // 'Active Directory' value.
            String fullQuery = "(&(objectClass=" + getUserObjectClass() + ")" + baseQuery + ")";

            DunesQuery dq = new DunesQuery(new QueryExpressionLdap(fullQuery), -1);
            // Takes at most one match, searched under the user search namespace with members
            // initialized, so the user also lands in the cache.
            dq.setQueryMaxCount(1);

            DunesQueryResult ret = searchLdap(getUsersSearchNamespace(), dq, context, true);
            if (ret.getElements().size() > 0)
            {
                // The filter requires the user object class, which createLdapElement maps to
                // LdapUser, so the cast matches.
                return (LdapUser) ret.getElements().get(0);
            }

            return null;

        }
        catch (NamingException ex)
        {
            throw ex;
        }
        finally
        {
            if (newCtx)
            {
                context.close();
            }
        }
    }

    /**
     * @return the root LdapDomain
     */
    @Override
    public LdapDomain getRootDomain() throws NamingException
    {
        LdapDomain value;

        // Without a cache, the root domain is looked up once and then kept in m_ldapDomain.
        if (isUsingCache() == false)
        {
            if (m_ldapDomain == null)
            {
                m_ldapDomain = (LdapDomain) findElement(m_base);
            }

            return m_ldapDomain;
        }

        synchronized (this)
        {

            final Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            // Stored under the base DN as a plain String, a different key from the LdapName
            // entries findElement writes, so the same domain element can sit under both keys; it
            // is fetched again once this entry expires.
            Element cacheElement = cache.get(m_base);

            if ((cacheElement == null) || cacheElement.isExpired())
            {
                // findElement runs while the lock is held; the cast needs the base entry to be
                // mapped to LdapDomain by createLdapElement.
                LdapDomain ldapDomain = (LdapDomain) findElement(m_base);
                cacheElement = new Element(m_base, ldapDomain);
                cache.put(cacheElement);
            }

            value = (LdapDomain) cacheElement.getValue();
        }

        return value;
    }

    @Override
    public LdapElement findLdapElement(InitialLdapContext context, String fullName) throws NamingException
    {
        // Uses the caller's context and leaves it open; the cache is checked before the server is
        // read.
        LdapElement element = findElementWithDistinguishedName(context, fullName);

        return element;
    }

    /**
     * Gets the cached element of the LDAP directory based on the this distingished name. If it does not exist it looks through the LDAP directory and creates/initializes the
     * cache for all subsequent LDAP queries.
     * 
     * @param fullName
     *            the distingished name of the LDAPDirectoryElement @return LDAPDirectoryElement or null if DNE
     */
    @Override
    public LdapElement findElement(String fullName) throws NamingException
    {
        // The cache is checked before a context is opened, so a hit needs no server connection.
        LdapElement toReturn = getObjectInCache(new LdapName(fullName));
        if (toReturn != null)
        {
            return toReturn;
        }

        final InitialLdapContext context = createNewLdapContext();
        try
        {
            // findElementWithDistinguishedName repeats the cache check, then reads the entry and
            // caches the result.
            toReturn = findElementWithDistinguishedName(context, fullName);
        }
        finally
        {
            context.close();
        }

        return toReturn;

    }

    /**
     * With the distinguished name of an element, this create the
     * corresponding element and returns it. Do not interact the element with
     * the cache service of the latter.
     * 
     * @param fullName
     *            java.lang.String
     * @return the LdapElement
     */
    public LdapElement validateElement(String fullName) throws NamingException
    {
        LdapElement element = null;
        InitialLdapContext context = createNewLdapContext();

        try
        {
            // Builds the element without members and without any cache read or write, so each call
            // goes to the server.
            element = validateElementWithDistinguishedName(context, fullName);
        }
        finally
        {
            if (context != null)
            {
                context.close();
            }
        }

        return element;
    }

    @Override
    public LdapUser findUser(String fullName) throws NamingException
    {
        // The DN must name an entry that createLdapElement maps to LdapUser; any other kind makes
        // the cast throw ClassCastException.
        return (LdapUser) findElement(fullName);
    }

    @Override
    public LdapGroup findGroup(String fullName) throws NamingException
    {

        // The DN must name an entry mapped to LdapGroup; any other kind makes the cast throw
        // ClassCastException.
        return (LdapGroup) findElement(fullName);
    }

    @Override
    public LdapGroup findGroupByObjectSID(String objectSid) throws NamingException
    {

        // The SID string, wrapped in a CompositeName, serves as its own cache key, separate from
        // the DN-keyed entries.
        Name sid = new CompositeName(objectSid);

        LdapGroup toReturn = (LdapGroup) getObjectInCache(sid);
        if (toReturn != null)
        {
            return toReturn;
        }

        InitialLdapContext context = createNewLdapContext();
        try
        {
            // Search all group with the "good" sid
            DunesQuery dq = new DunesQuery();
            // Looks the group up with a filter on objectsid and at most one match, through
            // searchElements, which uses a context of its own and also caches the element under
            // its DN.
            QueryExpressionLdap qel = new QueryExpressionLdap("objectsid=" + objectSid);
            dq.setQueryElement(qel);
            dq.setQueryMaxCount(1);
            DunesQueryResult result = searchElements(dq);
            if (result.getElements().size() == 0)
            {
                log.warn("Cannot find a valid group for objectSID=" + objectSid);
                return null;
            }
            else
            {
                LdapGroup elm = (LdapGroup) result.getElements().get(0);
                synchronized (this)
                {
                    // The SID entry is added only when missing or expired; the returned group is
                    // always the one just found.
                    if (isUsingCache())
                    {
                        final Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
                        Element cacheElement = cache.get(sid);

                        if ((cacheElement == null) || cacheElement.isExpired())
                        {
                            cacheElement = new Element(sid, elm);
                            cache.put(cacheElement);
                        }
                    }

                    toReturn = elm;
                }
            }

        }
        finally
        {
            context.close();
        }

        return toReturn;
    }

    /**
     * @exception NamingException
     *                the naming exception
     */
    @Override
    public void invalidate() throws NamingException
    {
        // Empties only the element cache; unlike disconnect, it leaves the manager's other caches
        // alone.
        if (isUsingCache() == false)
        {
            return;
        }

        synchronized (this)
        {
            Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            cache.removeAll();
        }
    }

    /**
     * @return the ldapUris.
     */
    @Override
    public URI[] getLdapUri()
    {
        // One URI per configured URL; the array itself is returned.
        return m_uri;
    }

    /**
     * Gets an attribute from an LdapElement.
     */
    @Override
    public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException
    {
        // Reads the entry from the server through the caller's context. Attribute.get returns a
        // single value even for a multi-valued attribute, and null comes back when the attribute
        // is absent.
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);
        Attribute attribute = attrs.get(key);
        if (attribute != null)
        {
            return attribute.get();
        }
        return null;
    }

    /**
     * Sets an attribute from an LdapElement.
     */
    @Override
    public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context)
            throws NamingException
    {
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);
        Attribute attribute = attrs.get(key);

        // Writes go to the server only; a cached element for this DN keeps its old values until it
        // expires or is reloaded.
        Name localName = getNameInCurrentNamespace(element.getDistinguishedName(), context);

        if (attribute != null)
        {
            // Attribute already existing, just modify
            ModificationItem[] mods = new ModificationItem[1];
            // REPLACE swaps all existing values for the single new one; ADD is used when the read
            // showed no such attribute.
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(key, value));
            context.modifyAttributes(localName, mods);
        }
        else
        {
            // Attribute inexisting, add new
            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(key, value));
            context.modifyAttributes(localName, mods);
        }
    }

    /*
     * Creates an group in the directory for the provided group name and description.
     *
     * @param groupname the name of the group @param description the description of the group @return the created LdapGroup
     */
    @SuppressWarnings("unchecked")
    public LdapGroup createWindowsGroup(String groupname, String description) throws NamingException
    {
        final InitialLdapContext context = createNewLdapContext();
        try
        {
            // The DN is 'CN=' plus the name under the group search namespace; for example, 'ops'
            // with no group search set gives 'CN=ops,dc=x,dc=y'. The name also serves as cn and
            // sAMAccountName, and the object classes are fixed rather than taken from the
            // configured group class.
            final String fullName = getFormattedNamesapce("CN=" + groupname + ",%gsearch");

            final BasicAttributes attrs = new BasicAttributes();
            final BasicAttribute oc = new BasicAttribute("objectClass");
            oc.add("top");
            oc.add("group");
            attrs.put(oc);
            attrs.put("distinguishedName", fullName);
            attrs.put("cn", groupname);
            attrs.put("description", description);
            attrs.put("sAMAccountName", groupname);
            attrs.put("groupType", "-2147483646");
            final Name localName = getNameInCurrentNamespace(fullName, context);
            context.createSubcontext(localName, attrs);

            // Reads the new entry back through findLdapElement on the same context, which caches
            // it by DN and returns the LdapGroup built from the server's data.
            final LdapGroup result = (LdapGroup) this.findLdapElement(context, fullName);
            return result;
        }
        catch (NamingException ex)
        {
            throw ex;
        }
        finally
        {
            context.close();
        }
    }

    @Override
    public ILdapFactory connect(Properties props)
    {
        // Clears all caches first, so no element built under the old settings survives, then reads
        // URLs, software and tags again from the given properties; the overrides the constructor
        // read are kept.
        this.disconnect();
        this.initLdapProperties(props);
        return this;

    }

    @Override
    public boolean hasUsers()
    {
        // A quick probe: one result at most, a five-second time limit, over the whole subtree
        // under the user search namespace.
        final SearchControls ctrls = new SearchControls();
        ctrls.setCountLimit(1);
        ctrls.setTimeLimit(5000);
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        try
        {
            InitialLdapContext context = createNewLdapContext();
            try
            {

                String filters = "(objectClass=" + getUserObjectClass() + ")";
                Name searchBase = getNameInCurrentNamespace(getUsersSearchNamespace(), context);

                NamingEnumeration<SearchResult> results = context.search(searchBase, filters, ctrls);
                try
                {
                    if (results != null && results.hasMore())
                    {
                        return true;
                    }
                    return false;
                }
                finally
                {
                    results.close();
                }
            }
            catch (Exception ex)
            {
                // Errors during the search itself, such as a base outside the context, also give
                // false.
                return false;
            }
            finally
            {
                context.close();
            }

        }
        catch (Exception e)
        {
            // Failing to open the context, for example on an unreachable server, gives false as
            // well, the same answer as a directory with no users.
            return false;
        }
    }

    /**
     * @return java.lang.String
     * @param hexaCode
     *            java.lang.String
     */
    public static String getLdap49ErrorCode(String hexaCode)
    {
        // Authentication Error Description (alert_code)
        if (hexaCode.toUpperCase().equals("525"))
        {
            return "User not found";
        }
        else if (hexaCode.toUpperCase().equals("52E"))
        {
            return "Invalid credentials";
        }
        else if (hexaCode.toUpperCase().equals("530"))
        {
            return "Not permitted to logon at this time";
        }
        else if (hexaCode.toUpperCase().equals("531"))
        {
            return "Not permitted to logon from this workstation";
        }
        else if (hexaCode.toUpperCase().equals("532"))
        {
            return "Password expired";
        }
        else if (hexaCode.toUpperCase().equals("533"))
        {
            return "Account disabled";
        }
        else if (hexaCode.toUpperCase().equals("701"))
        {
            return "Account expired";
        }
        else if (hexaCode.toUpperCase().equals("773"))
        {
            return "User must reset password";
        }
        else if (hexaCode.toUpperCase().equals("775"))
        {
            return "Account locked out";
        }
        else
        {
            // Codes not listed above end up here and are echoed back. The checks upper-case the
            // input, so '52e' still finds 'Invalid credentials'.
            return "Unknown Error code : " + hexaCode;
        }
    }

    // Allows caller to change the current connection
    // timeout settings
    @Override
    public int getRequestTimeout()
    {
        // Returns the stored fallback only; the limit used in searches comes from
        // getLdapTimeLimit, where properties take precedence.
        return requestTimeout;
    }

    @Override
    public void setRequestTimeout(int requestTimeout)
    {
        // Values under 1000 ms are raised to 1000, so 500 becomes 1000; a ch.dunes.ldap.timeout
        // property still takes precedence in getLdapTimeLimit.
        if (requestTimeout < 1000)
        {
            log.warn("Try to set a ldap timeout value smaller than 1000ms, value set to 1000ms");
            requestTimeout = 1000;
        }
        this.requestTimeout = requestTimeout;
    }

    /**
     * @return java.lang.String
     */
    public String getLdapSoftware()
    {
        return getM_ldapSoftware();
    }

    public InitialLdapContext retainLdapContext() throws NamingException
    {
        // Hands the caller a new context that the caller owns; it must be closed, for example
        // through releaseLdapContext.
        return createNewLdapContext();
    }

    public void releaseLdapContext(InitialLdapContext context) throws NamingException
    {
        context.close();
    }

    /*
     * -------------------------------------------------------------------- Simple getters
     * --------------------------------------------------------------------
     */

    @Override
    public String getUserObjectClass()
    {
        // The getters below return the values settled by initLdapProperties; the custom ones
        // return the raw overrides, which are never null.
        return userObjectClass;
    }

    @Override
    public String getGroupObjectClass()
    {
        return groupObjectClass;
    }

    @Override
    public String getMemberTag()
    {
        return memberTag;
    }

    @Override
    public String getMemberOfTag()
    {
        return memberOfTag;
    }

    @Override
    public String getMemberAttrValueTag()
    {
        return memberAttrValueTag;
    }

    @Override
    public String getDomainObjectClass()
    {
        return domainObjectClass;
    }

    @Override
    public String getComputerObjectClass()
    {
        return computerObjectClass;
    }

    @Override
    public String getOuObjectClass()
    {
        return ouObjectClass;
    }

    @Override
    public String getContainerObjectClass()
    {
        return containerObjectClass;
    }

    @Override
    public String getDomainIdTag()
    {
        return domainIdTag;
    }

    @Override
    public String getGroupNameTag()
    {
        return groupNameTag;
    }

    @Override
    public String getUserNameTag()
    {
        return userNameTag;
    }

    @Override
    public String getMailTag()
    {
        return mailTag;
    }

    @Override
    public String getUserIdTag()
    {
        return userIdTag;
    }

    @Override
    public String getCnTag()
    {
        return cnTag;
    }

    @Override
    public String getDescriptionTag()
    {
        return descriptionTag;
    }

    @Override
    public String getPartId()
    {
        // The filter body with $INPUT markers that executeSearch fills with the escaped search
        // text.
        return partId;
    }

    @Override
    public String getCustomUserObjectClass()
    {
        return customUserObjectClass;
    }

    @Override
    public String getCustomGroupObjectClass()
    {
        return customGroupObjectClass;
    }

    @Override
    public String getCustomMemberTag()
    {
        return customMemberTag;
    }

    @Override
    public String getCustomMemberOfTag()
    {
        return customMemberOfTag;
    }

    @Override
    public String getCustomMemberAttrValueTag()
    {
        return customMemberAttrValueTag;
    }

    @Override
    public String getCustomDomainObjectClass()
    {
        return customDomainObjectClass;
    }

    @Override
    public String getCustomComputerObjectClass()
    {
        return customComputerObjectClass;
    }

    @Override
    public String getCustomOuObjectClass()
    {
        return customOuObjectClass;
    }

    @Override
    public String getCustomContainerObjectClass()
    {
        return customContainerObjectClass;
    }

    @Override
    public String getCustomDomainIdTag()
    {
        return customDomainIdTag;
    }

    @Override
    public String getCustomGroupNameTag()
    {
        return customGroupNameTag;
    }

    @Override
    public String getCustomUserNameTag()
    {
        return customUserNameTag;
    }

    @Override
    public String getCustomMailTag()
    {
        return customMailTag;
    }

    @Override
    public String getCustomUserIdTag()
    {
        return customUserIdTag;
    }

    @Override
    public String getCustomCnTag()
    {
        return customCnTag;
    }

    @Override
    public String getCustomDescriptionTag()
    {
        return customDescriptionTag;
    }

    @Override
    public String getCustomIdPart()
    {
        return customIdPart;
    }

    @Override
    public String[] getCustomLdapUsedAttributes()
    {
        // Returns the stored array itself.
        return customLdapUsedAttributes;
    }

    @Override
    public String getM_ldapSoftware()
    {
        // Holds the configured software name as given, or 'Active Directory' when unset; every
        // branch compares it ignoring case.
        return m_ldapSoftware;
    }
}
